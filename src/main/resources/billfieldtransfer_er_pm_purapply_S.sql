delete from t_mrp_bftransfer where fid = 1009;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1009, 'er_pm_purapply_S', 'pm_purapplybill', 100, 100);
