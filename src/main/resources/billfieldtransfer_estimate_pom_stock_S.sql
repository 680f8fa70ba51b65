delete from t_mrp_bftransfer where fid = 1015;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1015, 'estimate_pom_stock_S', 'pom_mftstock', 100, 100);
