delete from t_mrp_bftransfer where fid = 1001;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1001, 'er_cop_pdm_eco_S', 'pdm_eco', 100, 100);
