delete from t_mrp_rsregister where fid = 2002;
insert into t_mrp_rsregister (fid, fnumber, forgid, fcreateorgid) values (2002, 'eco_estimate_sypply_S', 100, 100);
