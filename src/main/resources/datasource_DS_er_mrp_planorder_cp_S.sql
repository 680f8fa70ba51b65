delete from t_mrp_rsdataconfig where fid = 3009;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3009, 'DS_er_mrp_planorder_cp_S', 2004, 1005, '1');
