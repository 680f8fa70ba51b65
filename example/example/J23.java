/*
 * Runs one of four ways of turning BOM change entries into affected stock change records, chosen
 * by args "method", with "auto" when it is absent. Id arrays from args become sets through ids,
 * and preview rows are trimmed to a fixed column list through columns. Unless only a preview was
 * asked for, the records now saved in the three stores are appended to the output.
 */
package example;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;

/**
 * J23 BOM change -> affected component lists, through GetEcoEffectOrderBusiness.getInstance():
 * "preview" = genDiffStockData(childBomIds, ecoBillIds, ecoBomEntryIds, null) (the rows shown, main columns);
 * "auto" (default) = the preview, then autoCreateStockChange(..., "J23") which saves the effect order bill
 * and pushes the change bills; "pentry" = createStockChangeByPentryId(pentryIds); "key" =
 * createStockChangeByKey(ecoBomEntryIds, isAll); "loop" = createStockChangeLoop(ecoBomEntryIds).
 * args: {"method": "auto", "childBomIds": [500], "ecoBillIds": [900], "ecoBomEntryIds": [8001], "pentryIds": [], "isAll": false}
 */
public class J23 {

    /**
     * These are the columns kept from each preview row, in this order.
     */
    private static final String[] COLUMNS = {"stockno", "ordertype", "changetype", "changematerial", "materialmasterid",
        "stockqtynumerator", "stockqtydenominator", "changeqtynumerator", "changeqtydenominator", "qtynumerator",
        "qtydenominator", "orderqty", "demandqty", "bomentryid", "oldbomentryid", "remark"};

    public static Object run(JSONObject args) {
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        String method = args.getString("method") == null ? "auto" : args.getString("method");
        Map<String, Object> out = new LinkedHashMap<>();
        if ("preview".equals(method) || "auto".equals(method)) {
            List<Map<String, Object>> rows = business.genDiffStockData(ids(args, "childBomIds"), ids(args, "ecoBillIds"),
                    ids(args, "ecoBomEntryIds"), null);
            out.put("preview", columns(rows, COLUMNS));
            // A preview returns before anything is created, so its output has neither result nor
            // saved.
            if ("preview".equals(method)) {
                return out;
            }
            // The auto path passes the same three id sets that produced the preview.
            out.put("result", business.autoCreateStockChange(ids(args, "childBomIds"), ids(args, "ecoBillIds"),
                    ids(args, "ecoBomEntryIds"), "J23"));
        } else if ("pentry".equals(method)) {
            out.put("result", business.createStockChangeByPentryId(ids(args, "pentryIds")));
        } else if ("key".equals(method)) {
            out.put("result", business.createStockChangeByKey(ids(args, "ecoBomEntryIds"), args.getBooleanValue("isAll")));
        } else if ("loop".equals(method)) {
            // The set is copied into a list, so the list order follows HashSet iteration, not the
            // input order.
            out.put("result", business.createStockChangeLoop(new ArrayList<>(ids(args, "ecoBomEntryIds"))));
        }
        // A method matching no branch still reaches here, so its output holds only the saved
        // records.
        out.put("saved", Start.saved("pdm_ecoeffectorderbill", "pom_xmftstock", "om_xmftstock"));
        return out;
    }

    /**
     * A missing key gives an empty set, and repeated ids collapse: [8001, 8001] becomes {8001}.
     */
    static Set<Long> ids(JSONObject args, String key) {
        Set<Long> set = new HashSet<>();
        JSONArray array = args.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                set.add(array.getLong(i));
            }
        }
        return set;
    }

    /** The rows cut down to the given columns, for printing. */
    static List<Object> columns(List<Map<String, Object>> rows, String[] columns) {
        List<Object> shown = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> cols = new LinkedHashMap<>();
            // Every listed column is written even when the row lacks it, as null, so each shown
            // row has the same keys in COLUMNS order.
            for (String col : columns) {
                cols.put(col, row.get(col));
            }
            shown.add(cols);
        }
        return shown;
    }
}
