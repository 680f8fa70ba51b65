update t_mrp_bftransfer set ffilter_tag = 'billstatus = ''C''' where fid = 1015
