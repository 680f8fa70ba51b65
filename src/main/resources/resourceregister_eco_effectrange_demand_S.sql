delete from t_mrp_rsregister where fid = 2003;
insert into t_mrp_rsregister (fid, fnumber, forgid, fcreateorgid) values (2003, 'eco_effectrange_demand_S', 100, 100);
