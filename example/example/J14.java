package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTask;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask.BomBatchSearchTaskEvent;

/**
 * J14 batch BOM search, run as the platform runs it: each run's parameter map goes to
 * BomBatchSearchTask.execute(RequestContext, Map) ("via": "task") or to
 * BomBatchSearchTaskEvent.execute(Map) ("via": "event"); both end in BomBatchSearchImpl.exec(Map)
 * (querytype bombatchforwardsearch / bombatchbacksearch). With cacheredis "true" the search writes
 * {cacheid, message, uuid} to the distributed cache under querytype_uuid and caches its rows under
 * cacheid; this job reads both back.
 * args: {"runs": [{"via": "task", "params": {"querytype", "uuid", "cacheredis", "orgid", "materialid",
 * "bomexpandConfigId", "showtype", "demandcount", "searchdate", "levelcount", ...}}], "fields": [...]}
 * Result per run: the JSON written, and the rows cached (only the "fields" columns when given).
 */
public class J14 {

    public static Object run(JSONObject args) {
        List<Object> out = new ArrayList<>();
        JSONArray runs = args.getJSONArray("runs");
        for (int i = 0; i < runs.size(); i++) {
            JSONObject run = runs.getJSONObject(i);
            // The parameters are copied into a mutable map that the platform call receives.
            // querytype and uuid are read back from it after the run.
            Map<String, Object> params = new HashMap<>(run.getJSONObject("params"));
            if ("event".equals(run.getString("via"))) {
                new BomBatchSearchTaskEvent().execute(params);
            } else {
                new BomBatchSearchTask().execute(RequestContext.get(), params);
            }
            // This is the key the search writes under, e.g. "bombatchforwardsearch_" followed by
            // the uuid. A missing uuid gives "_null".
            String key = params.get("querytype") + "_" + params.get("uuid");
            String written = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(BomBatchSearchImpl.REDIS_PATCH).get(key);
            // Null when nothing was written under the key, e.g. when cacheredis was not "true".
            JSONObject result = written == null ? null : JSON.parseObject(written);
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("via", run.getString("via"));
            res.put("key", key);
            res.put("result", result);
            // The rows are read back by the "cacheid" in the written JSON. There are no rows when
            // no JSON was written.
            CachedDataSet cached = result == null ? null : Algo.getCacheDataSet(result.getString("cacheid"));
            res.put("rows", cached == null ? null : J12.rows(cached.toDataSet(), args.getJSONArray("fields")));
            out.add(res);
        }
        return out;
    }
}
