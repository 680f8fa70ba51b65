package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * J34 the distributed worker: with batch compute on (seed params ECNEstimate_IsBatchCompute and the
 * batch counts), the steps split their work into BatchTask events, which the batch task stand-in
 * delivers in process to EstimateBatchTaskEvent.execute(Map) -> EstimateBatchTask.execute(ctx, map),
 * dispatching on "taskname" to the exec/*Impl classes. Runs each chain given (a run of the plan
 * program, steps in order, effect-range input put in the cache as J33 does) and prints the step
 * messages, the batch task ids each step logged and the saved results.
 * args: {"chains": [{"schemeId": 901, "runtype": "ECO", "steps": [...]}, {"schemeId": 902, "runtype": "ER", ...}]}
 */
public class J34 {

    public static Object run(JSONObject args) throws Exception {
        List<Object> out = new ArrayList<>();
        JSONArray chains = args.getJSONArray("chains");
        for (int c = 0; c < chains.size(); c++) {
            JSONObject chain = chains.getJSONObject(c);
            // Each chain gets its own run log, so the step rows and task ids below belong to that
            // chain only.
            ExecutionEnv env = J32.newEnv(chain.getLong("schemeId"), chain.getString("runtype"));
            // Only ER chains get the effect-range input in the cache.
            if ("ER".equals(chain.getString("runtype"))) {
                J33.putInput(env.getCtxId(), chain);
            }
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("runtype", chain.getString("runtype"));
            one.put("steps", J32.runSteps(env, chain.getJSONArray("steps")));
            List<Object> tasks = new ArrayList<>();
            // Reloaded after the steps so the step rows they saved are read.
            DynamicObject runLog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), "mrp_caculate_log");
            for (DynamicObject row : runLog.getDynamicObjectCollection("entryentity")) {
                // Only steps that logged batch task ids are listed.
                if (row.getString("taskids") != null) {
                    tasks.add("step " + row.get("stepidx") + ": " + row.get("taskids") + ", count " + row.get("datacount"));
                }
            }
            one.put("batchtasks", tasks);
            out.add(one);
        }
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("runs", out);
        // Read once after all chains, so the results of every chain appear together.
        all.put("pdm_ecoestimate_result", J32.results());
        // The same table as J32 prints, without fvaliddate.
        all.put("t_fmm_ecobomentry", J32.table("select fentryid, facttime, fusedqty, festimatestatus from t_fmm_ecobomentry order by fentryid"));
        return all;
    }
}
