delete from t_mrp_bftransfer where fid = 1004;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1004, 'er_inv_realbala_S', 'inv_realbalance', 100, 100);
