delete from t_mrp_bftransfer where fid = 1008;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1008, 'er_om_purorder_S', 'om_purorder', 100, 100);
