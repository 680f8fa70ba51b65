delete from t_mrp_rsdataconfig where fid = 3014;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3014, 'DS_er_pom_mftorder_S', 2004, 1011, '1');
