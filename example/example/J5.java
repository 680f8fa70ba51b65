package example;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfigEdit.ProConfigPreConditionBusiness;

/**
 * J5 precondition check, as the product configuration screen does it: the selected features of a
 * configuration's entry rows (featureid, featurenumberid, featurevalue) go through
 * getSelectFeatureAndVal, then each option's rule (pdm_chararule) through isMeetPreCondition.
 * args: {"configure": id of the pdm_productconfigure holding the selection, "rules": [rule ids]}
 * Result: {"selected": feature number -> values, "rules": [{"rule", "type", "meet"}]}
 */
public class J5 {

    public static Object run(JSONObject args) {
        // A new instance, not a shared one, serves every rule of this call.
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        DynamicObject configure = BusinessDataServiceHelper.loadSingle(args.getLong("configure"), "pdm_productconfigure");
        // The selection is read once from the configuration's entry rows.
        Map<String, List<Object>> selected = business.getSelectFeatureAndVal(configure.getDynamicObjectCollection("entryentity"));
        JSONArray rules = new JSONArray();
        for (Object ruleId : args.getJSONArray("rules")) {
            // The rule id is passed as fastjson parsed it, Integer or Long.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "pdm_chararule");
            JSONObject res = new JSONObject(true);
            res.put("rule", rule.getString("number"));
            res.put("type", rule.getString("type"));
            // Every rule is checked against the same selection.
            res.put("meet", business.isMeetPreCondition(selected, rule));
            rules.add(res);
        }
        JSONObject out = new JSONObject(true);
        // TreeMap sorts the features by number, so the output order is stable.
        out.put("selected", new TreeMap<>(selected));
        out.put("rules", rules);
        return out;
    }
}
