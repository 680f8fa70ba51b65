delete from t_mrp_bftransfer where fid = 1014;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1014, 'estimate_pdm_eco_S', 'pdm_eco', 100, 100);
