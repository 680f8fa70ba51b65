delete from t_mrp_bftransfer where fid = 1012;
insert into t_mrp_bftransfer (fid, fnumber, forgid, fcreateorgid) values (1012, 'er_s_r_S', 100, 100);
