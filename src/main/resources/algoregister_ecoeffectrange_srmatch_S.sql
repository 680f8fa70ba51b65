delete from t_mrp_algoregister where fid = 4009;
insert into t_mrp_algoregister (fid, fnumber, fclassname, forgid, fcreateorgid) values (4009, 'ecoeffectrange_srmatch_S', 'kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEffectRangeSRMatch', 100, 100);
