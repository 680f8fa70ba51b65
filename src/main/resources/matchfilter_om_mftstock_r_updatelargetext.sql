update t_pdm_ecorequirefillter set ffilterrulevalue = 'billstatus = ''C''' where fid = 5002
