delete from t_mrp_algoregister where fid = 4004;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4004, 'ecoestimate_writedata_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateWriteData', 100, 100);
