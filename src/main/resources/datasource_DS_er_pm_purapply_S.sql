delete from t_mrp_rsdataconfig where fid = 3012;
insert into t_mrp_rsdataconfig (fid, fnumber, fcgnumberid, fbillfieldtransferid, fenable) values (3012, 'DS_er_pm_purapply_S', 2004, 1009, '1');
