package example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfigEdit.ConfigRuleTransBusiness;

/**
 * J4 rule text conversion: each item calls ConfigRuleTransBusiness.parseRule(type, text) with type
 * "A" (feature filter), "B" (value assignment) or "C".
 * args: {"items": [{"type": "A", "text": "$A.COLOR = 'RED' and $A.LEN > 5"}]}
 */
public class J4 {

    public static Object run(JSONObject args) {
        JSONArray out = new JSONArray();
        JSONArray items = args.getJSONArray("items");
        // Results keep the order of "items".
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Ordered keys put type, text and result in that order.
            JSONObject res = new JSONObject(true);
            res.put("type", item.getString("type"));
            res.put("text", item.getString("text"));
            // The type is passed as given and is not checked against A, B or C.
            res.put("result", ConfigRuleTransBusiness.getInstance().parseRule(item.getString("type"), item.getString("text")));
            out.add(res);
        }
        return out;
    }
}
