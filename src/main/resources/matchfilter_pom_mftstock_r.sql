delete from t_pdm_ecorequirefillter where fid = 5004;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5004, 'pom_mftstock_r');
