/*
 * Condenses an expansion answer for comparison between runs. brief keeps status and msg, then
 * passes each object value under data to briefConfig. briefConfig rebuilds each tree row from the
 * listed fields and adds two derived columns: the material number, and the parent's entryseq found
 * by parentSeq.
 */
package example;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Shared by the configuration BOM jobs J8-J10: an expansion answer with each configuration's tree
 * rows cut down to entryseq, material number, quantity, route and the ids that link the tree.
 */
public class ConfigBomRows {

    /**
     * A field is copied only when the row holds a non-null value for it, so each output row has
     * these fields in this order, minus those absent.
     */
    static final List<String> FIELDS = List.of("entryseq", "entrymaterial_id", "entryqty", "entryunitqty",
        "entryqtynumerator", "routeId", "workcenter", "workstation", "configcode", "entrymaterialattr");

    public static JSONObject brief(JSONObject res) {
        JSONObject out = new JSONObject(true);
        out.put("status", res.get("status"));
        out.put("msg", res.get("msg"));
        JSONObject data = res.getJSONObject("data");
        JSONObject briefData = new JSONObject(true);
        // Sorted keys make the output order independent of the answer's key order; a missing data
        // object yields an empty data, and non-object values are copied unchanged.
        for (String key : data == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(data.keySet())) {
            Object val = data.get(key);
            briefData.put(key, val instanceof JSONObject ? briefConfig((JSONObject) val) : val);
        }
        out.put("data", briefData);
        return out;
    }

    public static JSONObject briefConfig(JSONObject conf) {
        JSONObject out = new JSONObject(true);
        out.put("status", conf.get("status"));
        out.put("errorMsg", conf.get("errorMsg"));
        JSONArray tree = conf.getJSONArray("treeentryentity");
        if (tree != null) {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < tree.size(); i++) {
                JSONObject row = tree.getJSONObject(i);
                JSONObject r = new JSONObject(true);
                for (String f : FIELDS) {
                    if (row.get(f) != null) {
                        r.put(f, row.get(f));
                    }
                }
                // The material number is null when nothing is loaded for the row's material id.
                DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(row.getLongValue("entrymaterial_id"),
                    "bd_material", "number");
                r.put("material", mat == null ? null : mat.getString("number"));
                // A pid of 0 or none marks a top row and gives an empty parent; otherwise a pid
                // "7" matching the row whose id is "7" and entryseq is "2" gives parent "2".
                r.put("parent", row.getLongValue("pid") == 0 ? "" : parentSeq(tree, row.getString("pid")));
                rows.add(r);
            }
            out.put("rows", rows);
        }
        return out;
    }

    private static String parentSeq(JSONArray tree, String pid) {
        for (int i = 0; i < tree.size(); i++) {
            if (pid.equals(tree.getJSONObject(i).getString("id"))) {
                return tree.getJSONObject(i).getString("entryseq");
            }
        }
        // No row carries this id, so the pid is kept visible with a "?" mark, for example "?7".
        return "?" + pid;
    }
}
