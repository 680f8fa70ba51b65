delete from t_mrp_algoregister where fid = 4005;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4005, 'ecoestimate_effectorder_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateUpdateOrder', 100, 100);
