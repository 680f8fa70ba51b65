delete from t_mrp_bftransfer where fid = 1005;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1005, 'er_mrp_planorder_cp_S', 'mrp_planorder', 100, 100);
