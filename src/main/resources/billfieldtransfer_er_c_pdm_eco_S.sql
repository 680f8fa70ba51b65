delete from t_mrp_bftransfer where fid = 1002;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1002, 'er_c_pdm_eco_S', 'pdm_eco', 100, 100);
