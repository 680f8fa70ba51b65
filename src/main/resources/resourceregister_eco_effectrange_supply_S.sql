delete from t_mrp_rsregister where fid = 2004;
insert into t_mrp_rsregister (fid, fnumber, forgid, fcreateorgid) values (2004, 'eco_effectrange_supply_S', 100, 100);
