delete from t_pdm_ecorequirefillter where fid = 5006;
insert into t_pdm_ecorequirefillter (fid, fnumber) values (5006, 'sfc_manftech_s');
