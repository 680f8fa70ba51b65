package example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;

/**
 * J19 unit conversion, as the BOM expansion turns an entry unit into the material's base unit: the
 * common rules among the units (getAllCommonConvertRule, bd_measureunitconv) are read once; for
 * each item the rule entryunit-baseunit, else the material's own rule (getMultiTypeUnit,
 * bd_multimeasureunit), else the common rule baseunit-entryunit backward, goes through convert.
 * args: {"items": [{"material", "entryunit", "baseunit"}]}
 * Result: per item the rate and which rule gave it.
 */
public class J19 {

    public static Object run(JSONObject args) {
        JSONArray items = args.getJSONArray("items");
        Set<Long> materials = new HashSet<>();
        Set<Long> units = new HashSet<>();
        // A first pass collects every material and unit, so the common rules are read once for all
        // items, not per item.
        for (int i = 0; i < items.size(); i++) {
            materials.add(items.getJSONObject(i).getLong("material"));
            units.add(items.getJSONObject(i).getLong("entryunit"));
            units.add(items.getJSONObject(i).getLong("baseunit"));
        }
        BomUnitConvertBusiness business = new BomUnitConvertBusiness();
        Map<String, DynamicObject> common = business.getAllCommonConvertRule(units);
        Map<String, DynamicObject> unitMap = new HashMap<>();
        // Only the first getMultiTypeUnit call gets true. Later calls pass false and reuse
        // unitMap, which is shared across items.
        boolean isFirstLoad = true;
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            long material = item.getLongValue("material");
            long entryUnit = item.getLongValue("entryunit");
            long baseUnit = item.getLongValue("baseunit");
            BigDecimal rate = BigDecimal.ONE;
            String rule = "same unit";
            // Equal units keep rate 1 and skip every lookup.
            if (entryUnit != baseUnit) {
                boolean isBackWard = false;
                rule = "common";
                // The key is entry then base, e.g. entry 11, base 12 gives "11-12". The backward
                // step looks up "12-11".
                DynamicObject unitObj = common.get(entryUnit + "-" + baseUnit);
                if (unitObj == null) {
                    rule = "material";
                    // The material rule key is material then entry unit, e.g. "300-11".
                    unitObj = business.getMultiTypeUnit(material + "-" + entryUnit, isFirstLoad, unitMap, materials, units);
                    isFirstLoad = false;
                }
                if (unitObj == null) {
                    isBackWard = true;
                    rule = "common backward";
                    unitObj = common.get(baseUnit + "-" + entryUnit);
                }
                // convert also runs when no rule was found. The rule then reads "none".
                rate = business.convert(unitObj, rate, isBackWard);
                rule = unitObj == null ? "none" : rule;
            }
            JSONObject res = new JSONObject(true);
            res.putAll(item);
            res.put("rule", rule);
            // E.g. 2.500 prints "2.5" and 1E+1 prints "10".
            res.put("rate", rate.stripTrailingZeros().toPlainString());
            out.add(res);
        }
        return out;
    }
}
