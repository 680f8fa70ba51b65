delete from t_mrp_algoregister where fid = 4008;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4008, 'ecoeffectrange_getsupply_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEffectRangeGetSupplyData', 100, 100);
