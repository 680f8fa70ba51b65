package example;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;

/**
 * J10 work-order configuration BOM: hands the work order's request (configuration code -> route id)
 * to ProConfigSearchForWorkOrderBuniesss.getConfigBomForWorkOrder and returns its answer, each tree
 * row cut down as in J8.
 * args: {"request": {"configCodeList": {"501": "96"}, "searchTime": "2025-06-01", "model": "model_pom", "org": "100"}}
 */
public class J10 {

    public static Object run(JSONObject args) {
        // The request goes in as JSON text. Each configuration in the answer is cut down by
        // ConfigBomRows.brief.
        JSONObject res = ProConfigSearchForWorkOrderBuniesss.getInstance()
            .getConfigBomForWorkOrder(args.getJSONObject("request").toJSONString());
        return ConfigBomRows.brief(res);
    }
}
