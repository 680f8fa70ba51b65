delete from t_mrp_bftransfer where fid = 1007;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1007, 'er_om_mftorder_S', 'om_mftorder', 100, 100);
