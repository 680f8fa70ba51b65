package example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgFeatureListBusiness;

/**
 * J11 product configuration feature list, as a caller asks for it by configuration code ids:
 * ProductConifgFeatureListBusiness.getInstance().getJsonProdConfigFeatureList(pricerelation, ids),
 * reading pdm_productconfigure (masterconfigcode, entry entryentity).
 * args: {"runs": [{"pricerelation": false, "configcodes": [501, 502]}]}
 */
public class J11 {

    public static Object run(JSONObject args) {
        JSONArray out = new JSONArray();
        JSONArray runs = args.getJSONArray("runs");
        for (int i = 0; i < runs.size(); i++) {
            JSONObject run = runs.getJSONObject(i);
            JSONObject res = new JSONObject(true);
            // A missing "pricerelation" reads as false here and in the call below.
            res.put("pricerelation", run.getBooleanValue("pricerelation"));
            res.put("result", ProductConifgFeatureListBusiness.getInstance().getJsonProdConfigFeatureList(
                run.getBooleanValue("pricerelation"), run.getJSONArray("configcodes").toJavaList(Long.class)));
            out.add(res);
        }
        return out;
    }
}
