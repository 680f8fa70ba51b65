delete from t_mrp_rsregister where fid = 2001;
insert into t_mrp_rsregister (fid, fnumber, forgid, fcreateorgid) values (2001, 'eco_estimate_require_S', 100, 100);
