package example;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.IMRPCalcRuntimeServiceImpl;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * J32 the estimate chain step by step: makes the run log of the plan program (as the start does),
 * then calls doWork(env, stepIdx) of each step class given, in order, on one shared ExecutionEnv,
 * as the planning runtime would. Prints each step's message, the estimate results
 * ("pdm_ecoestimate_result"), t_fmm_ecobomentry, the count of change log records, the BOMs and
 * estimate-end records ("pdm_ecnesendrecord") and the effect order bills and component list changes.
 * args: {"schemeId": 901, "runtype": "ECO", "steps": ["kd...EcoEstimateGetSupplyData", ...]}
 */
public class J32 {

    public static Object run(JSONObject args) throws Exception {
        // A fresh run log is made per call, so steps never share state with an earlier run.
        ExecutionEnv env = newEnv(args.getLong("schemeId"), args.getString("runtype"));
        Map<String, Object> out = new LinkedHashMap<>();
        // The steps run first; the result, table and bill reads below see only what they saved.
        out.put("steps", runSteps(env, args.getJSONArray("steps")));
        out.put("pdm_ecoestimate_result", results());
        out.put("t_fmm_ecobomentry", table("select fentryid, facttime, fvaliddate, fusedqty, festimatestatus"
                + " from t_fmm_ecobomentry order by fentryid"));
        // Only the count is printed, not the log records.
        out.put("pdm_ecochangelog", MemStore.all("pdm_ecochangelog").size());
        out.put("saved", Start.saved("pdm_mftbom", "pdm_ecnesendrecord"));
        Map<String, Object> made = new LinkedHashMap<>();
        // Each entity lists the billno of every stored bill, possibly empty.
        for (String entity : new String[] {"pdm_ecoeffectorderbill", "pom_xmftstock", "om_xmftstock"}) {
            List<Object> numbers = new ArrayList<>();
            for (DynamicObject bill : MemStore.all(entity)) {
                numbers.add(bill.get("billno"));
            }
            made.put(entity, numbers);
        }
        out.put("effect orders", made);
        return out;
    }

    /** A run of the plan program: the run log the planning service makes, filled as the start business does. */
    static ExecutionEnv newEnv(long schemeId, String runType) {
        // Creates the run log and returns its id, which also serves as the env's context id.
        Long logId = new IMRPCalcRuntimeServiceImpl().initRuntime("mrp_caculate_log");
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log");
        DynamicObject program = BusinessDataServiceHelper.loadSingle(schemeId, "pdm_planprogram_eco");
        // These fields are filled the way the start business fills them.
        runLog.set("createorg", program.get("createorg"));
        runLog.set("plangram", schemeId);
        runLog.set("plangramentity", "pdm_planprogram_eco");
        runLog.set("runtype", runType);
        // Saved before the reload below, so the env carries the stored values.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {runLog});
        HashMap<String, String> params = new HashMap<>();
        // The context id is the run log id as text.
        params.put("ctxid", String.valueOf(logId));
        // The log is reloaded rather than passing runLog, so the env holds the saved record.
        return new ExecutionEnv(logId, params, BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log"));
    }

    /** Calls doWork(env, stepIdx) of each step class named, in order, on the one env; each step's message. */
    static List<Object> runSteps(ExecutionEnv env, JSONArray steps) throws Exception {
        List<Object> messages = new ArrayList<>();
        // stepIdx is the position in the list, starting at 0.
        for (int i = 0; i < steps.size(); i++) {
            // Each class needs a no-argument constructor and must extend EcoEstimateBaseStep, or
            // the cast fails. An exception stops the remaining steps.
            EcoEstimateBaseStep step = (EcoEstimateBaseStep) Class.forName(steps.getString(i)).getDeclaredConstructor()
                    .newInstance();
            messages.add(step.getClass().getSimpleName() + ": " + step.doWork(env, i));
        }
        return messages;
    }

    /** The saved estimate results, short: head values and their demand rows. */
    static List<Object> results() {
        List<Object> list = new ArrayList<>();
        for (DynamicObject r : MemStore.all("pdm_ecoestimate_result")) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Fixed keys, so every result prints the same fields whether set or not.
            for (String key : new String[] {"ecobomentryid", "material", "supplyqty", "supplydate", "oldacttime",
                "afteracttime", "afteruseqty", "estimatestatus", "exceptiontype", "exceptioninfo", "getdatatype"}) {
                m.put(key, value(r.get(key)));
            }
            List<Object> rows = new ArrayList<>();
            for (DynamicObject e : r.getDynamicObjectCollection("entryentity")) {
                rows.add(value(e.get("requirebillno")) + " " + value(e.get("requiredate")) + " qty "
                        + value(e.get("requireqty")) + " use " + e.get("usetype")
                        + (e.getBoolean("requirekey") ? " key" : ""));
            }
            m.put("entryentity", rows);
            list.add(m);
        }
        return list;
    }

    /** A run log's status and step rows. */
    static Object runLog(DynamicObject runLog) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("runtype", runLog.get("runtype"));
        m.put("calstatus", runLog.get("calstatus"));
        m.put("errormsg", runLog.get("errormsg"));
        List<Object> rows = new ArrayList<>();
        for (DynamicObject row : runLog.getDynamicObjectCollection("entryentity")) {
            rows.add(row.get("stepidx") + " " + row.get("stepname") + " [" + row.get("stepstatus") + "] count "
                    + row.get("datacount") + ": " + row.get("resultmsg"));
        }
        m.put("steps", rows);
        return m;
    }

    /** Rows of an SQL query as maps. */
    static List<Object> table(String sql) {
        List<Object> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("J32", new DBRoute("pdm"), sql)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String name : names) {
                    // Keys are lower-cased so they match the SQL's column names however the
                    // database cases them.
                    m.put(name.toLowerCase(), value(row.get(name)));
                }
                rows.add(m);
            }
        }
        return rows;
    }

    static Object value(Object v) {
        if (v instanceof Date) {
            // Dates print with seconds, e.g. "2024-01-31 08:00:00".
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            // References print as their primary key.
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof java.math.BigDecimal) {
            // 2.5000 gives "2.5"; 100.00 strips to 1E+2, and toPlainString makes that "100".
            return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }
}
