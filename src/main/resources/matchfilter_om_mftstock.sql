delete from t_pdm_ecorequirefillter where fid = 5001;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5001, 'om_mftstock');
