delete from t_pdm_ecorequirefillter where fid = 5003;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5003, 'pom_mftstock');
