/*
 * Runs each item's formulas through runFormula and returns one ordered result object per item, in
 * item order. The item's values are converted first. A runtime failure in one item is caught and
 * recorded as its error, so later items still run.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

/**
 * J1 rule formulas: each item runs PDMFormulaRunBusiness.runFormula(type, formulas, values), where
 * values maps a feature number to its selected values (numbers as BigDecimal), as the
 * configuration screens pass them.
 * args: {"items": [{"type": "1", "formulas": ["..."], "values": {"COLOR": ["RED"], "LEN": [10]}}]}
 */
public class J1 {

    public static Object run(JSONObject args) {
        JSONArray out = new JSONArray();
        JSONArray items = args.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Map<String, List<Object>> values = new HashMap<>();
            JSONObject vals = item.getJSONObject("values");
            // Without values the formulas run against an empty map.
            if (vals != null) {
                for (String key : vals.keySet()) {
                    List<Object> list = new ArrayList<>();
                    for (Object v : vals.getJSONArray(key)) {
                        // Numbers go through their text form, so 10 becomes BigDecimal 10 and 2.5
                        // becomes 2.5; strings pass unchanged.
                        list.add(v instanceof Number ? new BigDecimal(v.toString()) : v);
                    }
                    values.put(key, list);
                }
            }
            // Duplicates are dropped while the first order is kept: ["a","b","a"] gives [a, b].
            LinkedHashSet<String> formulas = new LinkedHashSet<>(item.getJSONArray("formulas").toJavaList(String.class));
            JSONObject res = new JSONObject(true);
            res.put("type", item.getString("type"));
            res.put("formulas", formulas);
            try {
                res.put("result", PDMFormulaRunBusiness.getInstance().runFormula(item.getString("type"), formulas, values));
            } catch (RuntimeException e) {
                // The error reads as the exception's simple class name, its message and, when
                // there is one, " / " and its cause.
                res.put("error", e.getClass().getSimpleName() + ": " + e.getMessage()
                    + (e.getCause() == null ? "" : " / " + e.getCause()));
            }
            out.add(res);
        }
        return out;
    }
}
