delete from t_mrp_rsdataconfig where fid = 3004;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3004, 'DS_er_p_pdm_eco_S', 2003, 1003, '1');
