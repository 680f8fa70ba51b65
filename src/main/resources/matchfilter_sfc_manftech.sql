delete from t_pdm_ecorequirefillter where fid = 5005;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5005, 'sfc_manftech');
