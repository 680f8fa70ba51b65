/*
 * Answers a feature-based query for configuration numbers in one of two ways. It hands the request
 * to ProductConifgListBusiness, or, when batch computing is on and the request carries a non-empty
 * configCodeList, it splits the ids into chunks and runs each chunk as an event of a distributed
 * BatchTask handled by ConfigBomExpandBatchTaskEvent. The entry point first normalizes the JSON
 * parameters, forcing cacheRedis on and requiring a nonzero uuid. The batch path returns cache
 * keys of the form configId + "_" + the parameter key string, and clearRedisCache builds the same
 * keys from the same parameters to delete them, so both must receive equivalent parameters.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.business.proconfig.proconfiglist.batchtask.ConfigBomExpandBatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

import org.apache.log4j.Logger;

/**
 * 获取满足特征条件的配置号列表 批量BOM展开版本
 *
 */
public class BatchProConfigFeatureListBusiness extends ProductConfigCommonBusiness {
    private static Logger logger = Logger.getLogger(BatchProConfigFeatureListBusiness.class);
    /**
     * Shared instance returned by getInstance, created on its first call.
     */
    private static BatchProConfigFeatureListBusiness productConifgListBusiness;

    public static BatchProConfigFeatureListBusiness getInstance() {
        if (productConifgListBusiness == null)
            productConifgListBusiness = new BatchProConfigFeatureListBusiness();
        return productConifgListBusiness;
    }

    /**
     * Parses the request, forces cacheRedis to true and returns the re-serialized JSON, so every
     * later path sees that flag; for example {"uuid":5} becomes {"uuid":5,"cacheRedis":true}.
     */
    private String initJsonParam(String paramJsonString) {
        JSONObject paramsJson = JSONObject.parseObject(paramJsonString);
        paramsJson.put("cacheRedis", Boolean.TRUE);
        if (!paramsJson.containsKey("uuid")) {
            throw new KDBizException(new ErrorCode("parseException", ResManager.loadKDString("接口执行错误：缺少参数uuid。", "BatchProConfigFeatureListBusiness_01", "mmc-pdm-business", new Object[0])), new Object[]{""});
        }
        Long uuid = paramsJson.getLong("uuid");
        // A uuid key that is present but null or 0 is rejected with the same error as a missing
        // key.
        if ((uuid != null) && (!uuid.equals(Long.valueOf(0L)))) {
            return paramsJson.toJSONString();
        }
        throw new KDBizException(new ErrorCode("parseException", ResManager.loadKDString("接口执行错误：缺少参数uuid。", "BatchProConfigFeatureListBusiness_01", "mmc-pdm-business", new Object[0])), new Object[]{""});
    }

    /**
     * Uses the single-path getProdConfigListByFeature with the normalized params when batch
     * computing is off or configCodeList is null or empty; otherwise it uses execBatchCompute.
     * Every exception, including those from initJsonParam, is rethrown wrapped in a
     * KDBizException, so callers never get the failed-status object back.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getBatchProdConfigListByFeature(String inparams) {
        String logMsg = String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "BatchProConfigFeatureListBusiness_6", "mmc-pdm-business", new Object[0]), inparams);
        logger.info(logMsg);
        ProductConifgListBusiness imp = ProductConifgListBusiness.getInstance();
        JSONObject res = new JSONObject();
        try {
            String params = initJsonParam(inparams);
            long startTime = System.currentTimeMillis();

            boolean isBatchCompute = getIsBatchCompute();
            if (!isBatchCompute) {
                return imp.getProdConfigListByFeature(params);
            }

            getExpandQueue();

            JSONObject paramsJson = JSONObject.parseObject(params);
            // A request without a configCodeList key ends in the catch block below rather than in
            // the single-path fallback.
            List<Long> configCodeList = JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
            if ((configCodeList == null) || (configCodeList.isEmpty())) {
                return imp.getProdConfigListByFeature(params);
            }
            logger.info("by execBatchCompute");
            res = execBatchCompute(paramsJson, configCodeList);
            long enddate = System.currentTimeMillis() - startTime;
            logger.info("getBatchProdConfigListByFeature-end,configCodeList.size =" + configCodeList.size() + ",totalcost:" + enddate + "ms");
        } catch (Exception e) {
            res.put("status", "failed");
            res.put("msg", String.format(ResManager.loadKDString("接口执行错误：%s。", "BatchProConfigFeatureListBusiness_2", "mmc-pdm-business", new Object[0]), new Object[]{e.toString()}));
            res.put("data", new JSONObject());
            throw new KDBizException(e, new ErrorCode("parseException", ResManager.loadKDString("接口执行错误。", "BatchProConfigFeatureListBusiness_3", "mmc-pdm-business", new Object[0])), new Object[]{""});
        }
        return res;
    }

    /**
     * Splits configCodeList into events of at most getOneBatchCount() ids, numbered from 1; each
     * event carries the full parameter JSON, its own list of ids and its batch number. For
     * example, 250 ids with a batch count of 100 give batches 1 and 2 with 100 ids each and batch
     * 3 with 50.
     */
    public JSONObject execBatchCompute(JSONObject paramsObject, List<Long> configCodeList) {
        BatchTask task = BatchTask.create("ConfigBomExpandByTask");
        task.getCalcId();
        int oneBatchCount = getOneBatchCount();
        task.setQueueName(getExpandQueue());// 设置队列
        task.registBizClass(ConfigBomExpandBatchTaskEvent.class);
        // The key suffix is made first: it sets the searchTime that the events then carry.
        String keyString = getParamKeyString(paramsObject);
        List<Long> batchConfigCodeList = new ArrayList<>(oneBatchCount);
        int size = configCodeList.size();
        int batch = 0;
        for (int i = 0; i < size; ++i) {
            Long configId = configCodeList.get(i);
            batchConfigCodeList.add(configId);
            // A full chunk is copied into a new list before clear(), so the event keeps its ids
            // while the working list is reused for the next chunk.
            if (batchConfigCodeList.size() >= oneBatchCount) {
                batch++;
                Map<String, Object> batchParams = new HashMap<>(16);
                batchParams.put("params", paramsObject.toJSONString());
                List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
                oneConfigCodeList.addAll(batchConfigCodeList);
                batchParams.put("configList", oneConfigCodeList);
                batchParams.put("batch", batch);
                task.addEvent(batchParams);

                batchConfigCodeList.clear();
            }
        }
        // Ids left over after the last full chunk become one final event; when the size is an
        // exact multiple nothing is left and no extra event is added.
        if (batchConfigCodeList.size() > 0) {
            batch++;
            Map<String, Object> batchParams = new HashMap<>(16);
            batchParams.put("params", paramsObject.toJSONString());
            List<Long> oneConfigCodeList = new ArrayList<>(oneBatchCount);
            oneConfigCodeList.addAll(batchConfigCodeList);
            batchParams.put("configList", oneConfigCodeList);
            batchParams.put("batch", batch);
            task.addEvent(batchParams);

            batchConfigCodeList.clear();
        }
        long startTime = System.currentTimeMillis();
        boolean successful = true;
        // A failure in startTask is only logged and flagged here, so terminate in the finally
        // block still runs before the business exception below is thrown.
        try {
            logger.info("configBomExpand_BatchTask分布式计算调度开始，[" + configCodeList.size() + "]个配置号分发为共[" + batch + "]个任务...");
            task.startTask();
            logger.info("configBomExpand_BatchTask分布式计算调度结束...");
        } catch (Exception e) {
            logger.error("configBomExpand_BatchTask分布式计算出错：" + e.getMessage(), e);
            successful = false;
        } finally {
            task.terminate();
        }
        if (!successful) {
            throw new KDBizException(
                    ResManager.loadKDString("BOM配置批量计算失败。请查看日志了解详情。", "BatchProConfigFeatureListBusiness_4", "mmc-pdm-business", new Object[0]));
        }
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("configBomExpand_BatchTask分布式计算,configCodeList.size =" + configCodeList.size() + ",cost:" + enddate + "ms");

        JSONObject res = new JSONObject();
        String cacheRedisPath = getRedisPath();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);

        JSONObject ret = new JSONObject();
        // One key is built for every input id, in input order, without checking the cache; for id
        // 1001 and key string "abc" the key is "1001_abc". The caller reads results under these
        // keys at redisCachePath.
        List<String> configIdKeyList = new ArrayList<>(size);
        for (Long configId : configCodeList) {
            String configKeyString = String.valueOf(configId) + "_" + keyString;
            configIdKeyList.add(configKeyString);
        }
        ret.put("configIdKeyList", configIdKeyList);
        ret.put("redisCachePath", getRedisPath());
        res.put("status", "success");
        res.put("msg", ResManager.loadKDString("查询成功", "BatchProConfigFeatureListBusiness_5", "mmc-pdm-business", new Object[0]));
        res.put("data", ret);
        return res;
    }

    /**
     * Null or empty input does nothing. Otherwise it builds the configId_key entry for each id in
     * configCodeList, keeps only the keys the cache holds, and removes them in a single call.
     */
    public void clearRedisCache(String params) {
        if ((params == null) || ("".equals(params))) {
            return;
        }
        JSONObject paramsJson = JSONObject.parseObject(params);

        @SuppressWarnings("unchecked")
        List<Long> configObj = JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getRedisPath());
        String keyString = getParamKeyString(paramsJson);
        List<String> moveKey = new ArrayList<>(2);
        for (Long ids : configObj) {
            String configKeyString = String.valueOf(ids) + "_" + keyString;
            if (isContains(cache, configKeyString)) {
                moveKey.add(configKeyString);
            }
        }
        cache.remove(moveKey.toArray(new String[moveKey.size()]));
    }

    public boolean isContains(DistributeSessionlessCache cache, String configKeyString) {
        return cache.contains(configKeyString);
    }
}
