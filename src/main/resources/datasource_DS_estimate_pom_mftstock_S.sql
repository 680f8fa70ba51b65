delete from t_mrp_rsdataconfig where fid = 3002;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3002, 'DS_estimate_pom_mftstock_S', 2001, 1015, '1');
