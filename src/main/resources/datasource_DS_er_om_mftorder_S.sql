delete from t_mrp_rsdataconfig where fid = 3010;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3010, 'DS_er_om_mftorder_S', 2004, 1007, '1');
