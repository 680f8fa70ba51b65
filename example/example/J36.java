/*
 * Runs preset-data initialisation for each organisation and then reports what it wrote. run takes
 * the allowed org ids in sorted order and, when args has no "runs", makes one run per org. Each
 * run refreshes the org's items, picks them by number, then asks for the tip message and executes
 * them; a RuntimeException in a run is stored under "error" and the loop goes on. Afterwards
 * loadInitData and initDataMap list every allowed org's pdm_initdata records, and written adds
 * entity records (via records) and raw SQL rows (via sqlRows), all flattened to JSON-friendly
 * values by plain.
 */
package example;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * J36 preset data: does what the "pdm_initdata" form does. It lists the orgs the user may
 * initialise (getOrgIdSet); then for each run it rebuilds the org's items (getInitItemData), picks
 * the org's items by number, shows the warning (getTipMsg) and runs them (execInitData).
 * args: {"runs": [{"org": 100}, {"org": 200, "items": ["item02", "item03"]}]}
 * (no "runs": every org of getOrgIdSet, all items; no "items": all items of the org).
 * Returns the results, the saved pdm_initdata records and what the items wrote.
 */
public class J36 {

    private static final String INITDATA = "pdm_initdata";

    public static Object run(JSONObject args) {
        JSONObject out = new JSONObject(true);
        // TreeSet sorts the ids ascending and drops duplicates, so output order and the default
        // runs stay stable.
        Set<Long> orgIds = new TreeSet<>(InitDataUtils.getOrgIdSet());
        out.put("orgIdSet", orgIds);

        JSONArray runs = args.getJSONArray("runs");
        // With no "runs" key, each allowed org becomes a run without "items", which selects all of
        // that org's items.
        if (runs == null) {
            runs = new JSONArray();
            for (Long orgId : orgIds) {
                runs.add(new JSONObject().fluentPut("org", orgId));
            }
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < runs.size(); i++) {
            JSONObject run = runs.getJSONObject(i);
            Long orgId = run.getLong("org");
            JSONArray items = run.getJSONArray("items");
            JSONObject res = new JSONObject(true);
            res.put("org", orgId);
            try {
                // Called before loadInitData so the records loaded next see whatever it wrote; its
                // return value is not used.
                InitDataUtils.getInitItemData(orgId);
                List<Long> ids = new ArrayList<>();
                List<String> numbers = new ArrayList<>();
                for (DynamicObject data : loadInitData(orgId)) {
                    // A null items list keeps every record; otherwise only numbers in the list are
                    // kept, e.g. ["item02", "item03"] keeps those two, and listed numbers with no
                    // record are skipped without notice. ids and numbers stay parallel, in
                    // orderseq order.
                    if (items == null || items.contains(data.getString("number"))) {
                        ids.add((Long) data.getPkValue());
                        numbers.add(data.getString("number"));
                    }
                }
                res.put("items", numbers);
                res.put("tipMsg", InitDataUtils.getTipMsg(orgId, ids));
                res.put("success", InitDataUtils.execInitData(orgId, ids));
            } catch (RuntimeException e) {
                res.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            results.add(res);
        }
        out.put("runs", results);

        JSONArray saved = new JSONArray();
        // The saved listing covers only orgs from getOrgIdSet, not orgs that appear only in the
        // args runs.
        for (Long orgId : orgIds) {
            for (DynamicObject data : loadInitData(orgId)) {
                saved.add(initDataMap(data));
            }
        }
        out.put(INITDATA, saved);
        out.put("written", written());
        return out;
    }

    /**
     * One org's records, sorted by orderseq so they match the order the items were picked in.
     */
    private static DynamicObject[] loadInitData(Long orgId) {
        return BusinessDataServiceHelper.load(INITDATA, "id,org,number,initstatus,inituser,inititem,initresult,initdate,orderseq",
                new QFilter[] { new QFilter("org", "=", orgId) }, "orderseq");
    }

    private static JSONObject initDataMap(DynamicObject data) {
        JSONObject m = new JSONObject(true);
        m.put("id", data.getPkValue());
        DynamicObject org = data.getDynamicObject("org");
        // The org property may come back as a referenced object or as a raw value; in both cases
        // its id is what gets reported.
        m.put("org", org == null ? data.get("org") : org.getPkValue());
        m.put("number", data.getString("number"));
        m.put("orderseq", data.getInt("orderseq"));
        m.put("inititem", data.getString("inititem"));
        m.put("initstatus", data.getString("initstatus"));
        m.put("initresult", data.getString("initresult"));
        m.put("inituser", data.getLong("inituser"));
        m.put("initdate", plain(data.getDate("initdate")));
        return m;
    }

    /** The records items 02-04 saved and the SQL rows items 01, 02 and 05 wrote. */
    private static JSONObject written() {
        JSONObject w = new JSONObject(true);
        w.put("mrp_businessplan", records("mrp_businessplan", "number", "name", "createorg", "status"));
        w.put("mrp_calplanconfig", records("mrp_calplanconfig", "number", "name", "createorg", "entryentity.bizplan",
                "entryentity.runtype"));
        w.put("pdm_planprogram_eco", records("pdm_planprogram_eco", "number", "createorg", "estimatetype", "status",
                "demandmodel.number", "supplymodel.number", "relativetransfer.number"));
        w.put("t_mrp_algoregister", sqlRows("select fnumber, fclassname, fcreateorgid from t_mrp_algoregister order by fid"));
        // One row per table with its row count; the last row counts only filter rows whose rule
        // value is set.
        w.put("rows by table", sqlRows("select 't_mrp_bftransfer' tbl, count(*) n from t_mrp_bftransfer"
                + " union all select 't_mrp_rsregister', count(*) from t_mrp_rsregister"
                + " union all select 't_mrp_rsdataconfig', count(*) from t_mrp_rsdataconfig"
                + " union all select 't_pdm_ecorequirefillter', count(*) from t_pdm_ecorequirefillter"
                + " union all select 't_pdm_ecorequirefillter with rule', count(*) from t_pdm_ecorequirefillter where ffilterrulevalue is not null"));
        // Reports the length of the XML column rather than its content.
        w.put("t_mrp_businessplan", sqlRows("select fid, fcellsdata_tag, length(fxml_tag) xml_length from t_mrp_businessplan order by fid"));
        return w;
    }

    /**
     * Selects "id" plus the given fields. A dotted field such as "entryentity.runtype" reads the
     * top property "entryentity"; if that is a collection, each row's "runtype" is gathered into
     * an array; if it is a referenced object, as with "demandmodel.number", that object's "number"
     * is read; otherwise the value is used as is.
     */
    private static JSONArray records(String entity, String... fields) {
        JSONArray list = new JSONArray();
        StringBuilder select = new StringBuilder("id");
        for (String f : fields) {
            select.append(',').append(f);
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, select.toString(), new QFilter[0])) {
            JSONObject m = new JSONObject(true);
            m.put("id", obj.getPkValue());
            for (String f : fields) {
                int dot = f.indexOf('.');
                Object v = obj.get(dot > 0 ? f.substring(0, dot) : f);
                if (v instanceof Collection) {
                    JSONArray rows = new JSONArray();
                    for (Object row : (Collection<?>) v) {
                        rows.add(plain(((DynamicObject) row).get(f.substring(dot + 1))));
                    }
                    v = rows;
                } else if (v instanceof DynamicObject && dot > 0) {
                    v = ((DynamicObject) v).get(f.substring(dot + 1));
                }
                // Arrays are kept as they are, because plain would turn them into text.
                m.put(f, v instanceof JSONArray ? v : plain(v));
            }
            list.add(m);
        }
        return list;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        // Dates keep only the day, referenced objects become their id, and any other non-basic
        // type becomes its toString text.
        return v instanceof String || v instanceof Number || v instanceof Boolean || v == null ? v : v.toString();
    }

    private static JSONArray sqlRows(String sql) {
        JSONArray rows = new JSONArray();
        // These queries go through the "scm" route, and column names are used exactly as the data
        // set gives them.
        try (DataSet ds = DB.queryDataSet("J36", new DBRoute("scm"), sql)) {
            for (Row row : ds) {
                JSONObject m = new JSONObject(true);
                for (String name : row.getRowMeta().getFieldNames()) {
                    m.put(name, row.get(name));
                }
                rows.add(m);
            }
        }
        return rows;
    }
}
