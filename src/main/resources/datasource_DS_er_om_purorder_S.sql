delete from t_mrp_rsdataconfig where fid = 3011;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3011, 'DS_er_om_purorder_S', 2004, 1008, '1');
