delete from t_mrp_rsdataconfig where fid = 3006;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3006, 'DS_er_cop_pdm_eco_S', 2003, 1001, '1');
