delete from t_mrp_bftransfer where fid = 1003;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1003, 'er_p_pdm_eco_S', 'pdm_eco', 100, 100);
