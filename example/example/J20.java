package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.mftbom.replace.ReplacePlanUpdateBomBusiness;

/**
 * J20 Replace plan -> BOM: ReplacePlanUpdateBomBusiness.updateBom(bomId, entryIds, groupNo, planId,
 * updateType) for each call in order (A add, B/D redo, other delete).
 * args: {"calls": [{"bomId": 500, "entryIds": [5001], "groupNo": "1", "planId": 700, "updateType": "A"}, ...]}
 */
public class J20 {

    public static Object run(JSONObject args) {
        List<Object> results = new ArrayList<>();
        JSONArray calls = args.getJSONArray("calls");
        // Calls run in array order, and results hold one entry per call in the same order.
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            results.add(new ReplacePlanUpdateBomBusiness().updateBom(call.getLong("bomId"), Start.ids(call, "entryIds"),
                    call.getString("groupNo"), call.getLong("planId"), call.getString("updateType")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        // Read once, after every call has run.
        out.put("saved", Start.saved("pdm_mftbom"));
        return out;
    }
}
