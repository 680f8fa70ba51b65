delete from t_mrp_rsdataconfig where fid = 3003;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3003, 'DS_estimate_pdm_eco_S', 2002, 1014, '1');
