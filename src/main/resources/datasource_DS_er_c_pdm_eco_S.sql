delete from t_mrp_rsdataconfig where fid = 3005;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3005, 'DS_er_c_pdm_eco_S', 2003, 1002, '1');
