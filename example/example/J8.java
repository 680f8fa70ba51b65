package example;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

/**
 * J8 configuration BOM expansion: hands the request to
 * ProductConifgListBusiness.getProdConfigListByFeature and returns its answer, each tree row cut
 * down to the fields that show the expansion (see ConfigBomRows).
 * args: {"request": {"configCodeList": [501, 502], "searchTime": "2025-06-01", "isNeedProRoute": true, "num": 2, "org": "100"}}
 */
public class J8 {

    public static Object run(JSONObject args) {
        // The request is turned back into text because getProdConfigListByFeature takes a JSON
        // string; an args without "request" throws here.
        JSONObject res = ProductConifgListBusiness.getInstance()
            .getProdConfigListByFeature(args.getJSONObject("request").toJSONString());
        return ConfigBomRows.brief(res);
    }
}
