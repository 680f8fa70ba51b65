delete from t_mrp_bftransfer where fid = 1013;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1013, 'estimate_om_stock_S', 'om_mftstock', 100, 100);
