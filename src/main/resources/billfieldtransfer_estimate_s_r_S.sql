delete from t_mrp_bftransfer where fid = 1016;
insert into t_mrp_bftransfer (fid, fnumber, forgid, fcreateorgid) values (1016, 'estimate_s_r_S', 100, 100);
