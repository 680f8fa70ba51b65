delete from t_mrp_algoregister where fid = 4003;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4003, 'ecoestimate_srbalance_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateSRBalance', 100, 100);
