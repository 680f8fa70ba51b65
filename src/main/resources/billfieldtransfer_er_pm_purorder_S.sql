delete from t_mrp_bftransfer where fid = 1010;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1010, 'er_pm_purorder_S', 'pm_purorderbill', 100, 100);
