delete from t_pdm_ecorequirefillter where fid = 5002;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5002, 'om_mftstock_r');
