delete from t_mrp_algoregister where fid = 4007;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4007, 'ecoeffectrange_getrequire_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEffectRangeGetRequireData', 100, 100);
