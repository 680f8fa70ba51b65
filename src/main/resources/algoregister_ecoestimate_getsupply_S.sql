delete from t_mrp_algoregister where fid = 4001;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4001, 'ecoestimate_getsupply_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateGetSupplyData', 100, 100);
