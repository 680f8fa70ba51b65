package example;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfigEdit.ProdConfigFeatureSearchBusiness;

/**
 * J6 related features, as the configuration screen asks for them when one option is chosen:
 * batchGetRelationFeature with the requests as JSON text; each request's "datas" lists the options
 * of other features that its value's type-3 rule (on pdm_featuredefinition's entry) leads to.
 * args: {"requests": [{"parentKey", "featureNum", "featureVal"}]}
 */
public class J6 {

    public static Object run(JSONObject args) {
        // The requests go on as one JSON array text; without "requests" in args getJSONArray gives
        // null and this line throws NullPointerException.
        return new ProdConfigFeatureSearchBusiness().batchGetRelationFeature(args.getJSONArray("requests").toJSONString());
    }
}
