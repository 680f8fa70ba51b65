package example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.configMatrix.ConfigMatrixSearchBusiness;

/**
 * J2 config matrix lookup: each item calls
 * new ConfigMatrixSearchBusiness(matrix).findConfigMatrixByFieldAndVal(params), params being the
 * {field, value, isFieldOp} conditions a rule builds; the result maps each feature to its values.
 * args: {"items": [{"matrix": "MX01", "params": [{"field": "COLOR", "value": ["BLUE"], "isFieldOp": false}]}]}
 */
public class J2 {

    public static Object run(JSONObject args) {
        JSONArray out = new JSONArray();
        JSONArray items = args.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The conditions go in as an Object[] of JSON objects, as read, and are echoed in the
            // output.
            Object[] params = item.getJSONArray("params").toArray();
            // true keeps the keys in insertion order when printed.
            JSONObject res = new JSONObject(true);
            res.put("matrix", item.getString("matrix"));
            res.put("params", params);
            // A new business per item, built on that item's matrix.
            res.put("result", new ConfigMatrixSearchBusiness(item.getString("matrix")).findConfigMatrixByFieldAndVal(params));
            out.add(res);
        }
        return out;
    }
}
