delete from t_mrp_rsdataconfig where fid = 3008;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3008, 'DS_er_mrp_planorder_S', 2004, 1006, '1');
