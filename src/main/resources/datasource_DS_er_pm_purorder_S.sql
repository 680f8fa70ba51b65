delete from t_mrp_rsdataconfig where fid = 3013;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3013, 'DS_er_pm_purorder_S', 2004, 1010, '1');
