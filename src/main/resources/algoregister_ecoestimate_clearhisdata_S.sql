delete from t_mrp_algoregister where fid = 4006;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4006, 'ecoestimate_clearhisdata_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateClearData', 100, 100);
