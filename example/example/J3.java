package example;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.proconfig.charaRule.CharaRuleAutoCreateBusiness;

/**
 * J3 rule text from rows: loads each seeded rule ("pdm_chararule") and hands its condition rows
 * (entry "entryentity") to CharaRuleAutoCreateBusiness.autoCreateRule.
 * args: {"ruleids": [10, 11]}
 */
public class J3 {

    public static Object run(JSONObject args) {
        // Ordered keys, so the output lists rules in the order of "ruleids".
        JSONObject out = new JSONObject(true);
        for (Object id : args.getJSONArray("ruleids")) {
            // fastjson may parse an id as Integer or Long, and Number covers both.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), "pdm_chararule");
            // Keyed by rule number, so two rules with the same number keep only the last result.
            out.put(rule.getString("number"),
                CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(rule.getDynamicObjectCollection("entryentity")));
        }
        return out;
    }
}
