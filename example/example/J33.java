package example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EstimateUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * J33 the effect-range chain: makes a run (run type ER) of the plan program, puts the run's input
 * keys ecneffectrange_* (change BOM entry ids, change bill row ids, parent query flag) into the
 * cache region as the effect-range form does, then calls doWork(env, stepIdx) of
 * EcoEffectRangeGetRequireData, EcoEffectRangeGetSupplyData and EcoEffectRangeSRMatch in order.
 * Prints each step's message and the saved match results ("pdm_ecoestimate_result").
 * args: {"schemeId": 902, "ecoBomEntryIds": [...], "ecnPEntryIds": [...], "isParentQuery": false, "steps": [...]}
 */
public class J33 {

    public static Object run(JSONObject args) throws Exception {
        // The run type is always ER here; the steps are chosen by the caller.
        ExecutionEnv env = J32.newEnv(args.getLong("schemeId"), "ER");
        // The input is put before the steps run because they read it under this run's id.
        putInput(env.getCtxId(), args);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("steps", J32.runSteps(env, args.getJSONArray("steps")));
        out.put("pdm_ecoestimate_result", J32.results());
        return out;
    }

    /** The effect-range input of the run, in the cache region of the estimate, as Set text. */
    static void putInput(long logId, JSONObject args) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(EstimateUtils.REDIS_PATCH);
        // All four keys get the same expiry.
        int time = EstimateUtils.getRedisTimeLong();
        // The stored text is the Set's toString, e.g. "[3001, 3002]".
        cache.put(EstimateUtils.genRedisEcoBomEntryIdKey(logId), Start.ids(args, "ecoBomEntryIds").toString(), time);
        cache.put(EstimateUtils.genRedisEcoBomCopEntryIdKey(logId), Start.ids(args, "ecoBomCopEntryIds").toString(), time);
        cache.put(EstimateUtils.genRedisEcnPEntryIdKey(logId), Start.ids(args, "ecnPEntryIds").toString(), time);
        // getBooleanValue gives false when the flag is absent, so the cache then holds "false".
        cache.put(EstimateUtils.genRedisIsParentQueryKey(logId), String.valueOf(args.getBooleanValue("isParentQuery")), time);
    }
}
