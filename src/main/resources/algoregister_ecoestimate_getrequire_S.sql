delete from t_mrp_algoregister where fid = 4002;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4002, 'ecoestimate_getrequire_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateGetRequireData', 100, 100);
