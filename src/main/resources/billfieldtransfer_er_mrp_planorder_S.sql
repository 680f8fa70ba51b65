delete from t_mrp_bftransfer where fid = 1006;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1006, 'er_mrp_planorder_S', 'mrp_planorder', 100, 100);
