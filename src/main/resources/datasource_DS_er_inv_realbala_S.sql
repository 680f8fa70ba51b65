delete from t_mrp_rsdataconfig where fid = 3007;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3007, 'DS_er_inv_realbala_S', 2004, 1004, '1');
