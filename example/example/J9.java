package example;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.mq.InProcessQueue;
import kd.mmc.pdm.business.proconfig.proconfiglist.BatchProConfigFeatureListBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.batchtask.ConfigBomExpandBatchTaskConsumer;

/**
 * J9 batch configuration BOM expansion: the host's consumer ConfigBomExpandBatchTaskConsumer is
 * registered for the expansion queue, BatchProConfigFeatureListBusiness.getBatchProdConfigListByFeature
 * splits the configuration codes into batch task events (delivered through that consumer to
 * ConfigBomExpandBatchTaskEvent and ConfigBomExpandTask), and the results are read back from the
 * distributed cache under the keys it returns; clearRedisCache then removes them.
 * Module parameters: configBomExpand_IsBatchCompute (seed "params"). "exactTime": true switches the
 * platform's cache key time from day to millisecond (mmc.bomexpandtime) for this run.
 * args: {"request": {"uuid": 7001, "configCodeList": [501, 502], "isNeedProRoute": false, "num": 1, "org": "100"}}
 */
public class J9 {

    public static Object run(JSONObject args) {
        BatchProConfigFeatureListBusiness biz = BatchProConfigFeatureListBusiness.getInstance();
        String queue = biz.getExpandQueue();
        // The consumer is registered before the request is submitted, so the batch events are
        // delivered in process; finally unregisters it so a later run starts without it.
        InProcessQueue.register(queue, new ConfigBomExpandBatchTaskConsumer());
        String request = args.getJSONObject("request").toJSONString();
        if (args.getBooleanValue("exactTime")) {
            // Set only for this run and cleared in finally, so a later run goes back to the day
            // key time.
            System.setProperty("mmc.bomexpandtime", "true");
        }
        JSONObject out = new JSONObject(true);
        try {
            JSONObject res = biz.getBatchProdConfigListByFeature(request);
            out.put("answer", res);
            // A failed answer carries no data to read, and clearRedisCache is not called for it.
            if ("failed".equals(res.getString("status"))) {
                return out;
            }
            JSONObject data = res.getJSONObject("data");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(data.getString("redisCachePath"));
            List<String> keys = data.getJSONArray("configIdKeyList").toJavaList(String.class);
            JSONObject cached = new JSONObject(true);
            for (String key : keys) {
                String text = cache.get(key);
                // A key without cached text stays in the output as null, so a result that never
                // arrived is visible.
                cached.put(key, text == null ? null : ConfigBomRows.briefConfig(JSON.parseObject(text)));
            }
            out.put("cached", cached);
            // The results are read before clearing; the second pass over the same keys shows which
            // ones clearRedisCache left behind.
            biz.clearRedisCache(request);
            List<String> left = new ArrayList<>();
            for (String key : keys) {
                if (cache.contains(key)) {
                    left.add(key);
                }
            }
            out.put("keysLeftAfterClear", left);
        } finally {
            System.clearProperty("mmc.bomexpandtime");
            InProcessQueue.unregister(queue);
        }
        return out;
    }
}
