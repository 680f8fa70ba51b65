delete from t_mrp_rsdataconfig where fid = 3001;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3001, 'DS_estimate_om_mftstock_S', 2001, 1013, '1');
