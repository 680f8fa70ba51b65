delete from t_mrp_bftransfer where fid = 1011;
insert into t_mrp_bftransfer (fid, fnumber, fsrcbill, forgid, fcreateorgid) values (1011, 'er_pom_mftorder_S', 'pom_mftorder', 100, 100);
