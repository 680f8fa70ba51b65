/*
 * Estimates the supply-and-requirement balance for engineering-change BOM entries. doWork reads
 * the cached matching keys, loads the supply rows for them, and hands them to splitData. splitData
 * uses initSameGroupData to collect keys that must be evaluated together, then packs whole groups
 * into batches. batchExecute either sends each batch to a distributed BatchTask or runs
 * SRBalanceExecImpl batch by batch in this thread. In both cases the evaluation counts are written
 * to the step log and formatted into the returned summary text.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.SRBalanceExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class EcoEstimateSRBalance extends EcoEstimateBaseStep {

    private final static Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

    // 默认批处理大小
    private static final int DEFBATCHSIZE = 100;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx){
        // The parent doWork runs first, so the step setup it performs is in place before the cache
        // is read.
        super.doWork(env, stepIdx);

        try {
            String supAndReqKeys = getCacheValue(getReqSupCacheString());
            Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
            // An empty or unparsable key list ends the step with an informational message instead
            // of an error, and no batch task is created.
            if (supAndReqKeySet == null || supAndReqKeySet.isEmpty()) {
                return ResManager.loadKDString("暂无供需匹配数据。", "EcoEstimateSRBalance_0",
                        "mmc-pdm-business", new Object[0]);
            }

            // The three calls must run in this order: the supply rows decide the grouping, and the
            // grouping decides the batches that batchExecute evaluates.
            JSONArray allSupplyArray = getAllSupplyArray(supAndReqKeySet);
            List<Set<String>> supAndReqKeyList = splitData(env, allSupplyArray);
            String resultStr = batchExecute(env, supAndReqKeyList, stepIdx);
            return resultStr;
        } catch (Exception e) {
            // Cached values for this run are cleared before the exception is rethrown, so a
            // failure still reaches the caller after the cleanup.
            clearCacheValue(env);
            throw e;
        }
    }

    /**
     * 初始化相同组的数据，策略：
     * 1.异常且无子件组号、参考号的，按所在变更记录分组；
     * 2.无子件组号但有参考号的，按参考号分组；有子件组号的，在第二次处理中按组号或参考号归组；
     * 3.其余按自身变更记录分组。
     * @param env
     * @param supplyArray
     * @return
     */
    public Map<String, Set<String>> initSameGroupData(ExecutionEnv env, JSONArray supplyArray){
        // The rows are read in two passes over the same array. The first pass settles every row
        // without a child group number. The second pass assigns rows that have one, using the
        // reference numbers gathered for their group.
        int supSize = supplyArray.size();
        // 存放有子件组号的组：父记录ID+子件组号 -> 参考号集合
        Map<String, Set<String>> groupNoMap = new HashMap<>(16);
        // 相同批次的供需匹配Key分组
        Map<String, Set<String>> sameBatchMap = new HashMap<>(supSize);
        // 记录已归组的变更记录ID和物料ID
        Set<String> execEndIdSet = new HashSet<>(supSize);
        // 记录已归组的供需匹配Key
        Set<String> execSupAndReqKeySet = new HashSet<>(64);
        for (int i = 0; i < supSize; ++i) {
            JSONObject supObject = supplyArray.getJSONObject(i);
            // 物料ID
            Long materialId = supObject.getLong("material");
            // 所在变更记录ID
            Long ecoBomEntryId = supObject.getLong("ecobomentryid");
            // 父记录ID
            Long pentryId = supObject.getLong("billentryid");
            // 子件组号、参考号
            String groupNo = supObject.getString("entrygroupno");
            String refNo = supObject.getString("entryrefno");
            boolean isException = isExceptionError(supObject);
            // 供需匹配Key
            String supAndReqKey = supObject.getString("supandreqkey");
            String keyString = "";
            // An exception row that has a group number or a reference number is not routed here;
            // it is grouped like any other row below.
            if (isException && StringUtils.isEmpty(groupNo) && StringUtils.isEmpty(refNo)) {
                // I 异常且无组号、参考号的，以所在变更记录ID作Key
                keyString = "error_" + ecoBomEntryId;
            } else {
                // 若有组号，则需记录到groupNoMap中去
                if (!StringUtils.isEmpty(groupNo)) {
                    // The group is identified by its parent entry together with the group number,
                    // so equal group numbers under different parents stay separate.
                    String groupKeyString = "groupno_" + PlatformUtils.getUnionString(pentryId, groupNo);
                    Set<String> refNoSet = groupNoMap.get(groupKeyString);
                    if (refNoSet == null) {
                        refNoSet = new HashSet<>(16);
                    }
                    if (!StringUtils.isEmpty(refNo)) {
                        refNoSet.add(refNo);
                    }
                    // No key or entry/material pair is recorded for this row yet, so the second
                    // pass can still pick it up.
                    groupNoMap.put(groupKeyString, refNoSet);
                    // 有组号的，放到第二次处理
                    continue;
                } else if (!StringUtils.isEmpty(refNo)) {
                    // II 有参考号的，按参考号分组
                    keyString = "refno_" + refNo;
                } else {
                    // III 其余以自身变更记录ID分组
                    keyString = "self_" + ecoBomEntryId;
                }
            }

            Set<String> sameBatchSet = sameBatchMap.get(keyString);
            if (sameBatchSet == null) {
                sameBatchSet = new HashSet<>(16);
            }
            // 参与计算的供需匹配Key需唯一，避免重复
            if (execSupAndReqKeySet.add(supAndReqKey)) {
                sameBatchSet.add(supAndReqKey);
            }
            sameBatchMap.put(keyString, sameBatchSet);
            // 记录已归组的变更记录ID和物料ID
            execEndIdSet.add(PlatformUtils.getUnionString(ecoBomEntryId, materialId));
        }

        // 存在组号时进行第二次处理
        if (groupNoMap != null && !groupNoMap.isEmpty()) {
            // 第二次处理，按组号补齐分组
            for (int i = 0; i < supSize; ++i) {
                JSONObject supObject = supplyArray.getJSONObject(i);
                // 物料ID
                Long materialId = supObject.getLong("material");
                // 所在变更记录ID
                Long ecoBomEntryId = supObject.getLong("ecobomentryid");
                // 父记录ID
                Long pentryId = supObject.getLong("billentryid");
                // 子件组号、参考号
                String groupNo = supObject.getString("entrygroupno");
                String refNo = supObject.getString("entryrefno");
                // 供需匹配Key
                String supAndReqKey = supObject.getString("supandreqkey");
                // 跳过已归组的记录
                if (!execEndIdSet.add(PlatformUtils.getUnionString(ecoBomEntryId, materialId))) {
                    continue;
                }

                String groupKeyString = "groupno_" + PlatformUtils.getUnionString(pentryId, groupNo);
                Set<String> refNoSet = groupNoMap.get(groupKeyString);
                // 默认以自身变更记录ID作Key
                String keyString = "self_" + ecoBomEntryId;
                // Example: rows A (parent 1, group G1, ref R1), B (parent 1, group G1, no ref) and
                // C (no group, ref R1). The first pass files C under refno_R1. Here A uses R1, and
                // B borrows R1 from the group's set. All three therefore land in the same refno_R1
                // group.
                if (refNoSet != null) {
                    if (refNoSet.isEmpty()) {
                        // 组内无参考号的，直接用父记录ID+组号
                        keyString = groupKeyString;
                    } else {
                        // When a group holds several reference numbers, a row without its own
                        // takes whichever one the HashSet iterator returns first, so that choice
                        // is not ordered.
                        refNo = StringUtils.isEmpty(refNo) ? refNoSet.iterator().next() : refNo;
                        keyString = "refno_" + refNo;
                    }
                }

                Set<String> sameBatchSet = sameBatchMap.get(keyString);
                if (sameBatchSet == null) {
                    sameBatchSet = new HashSet<>(16);
                }
                // 参与计算的供需匹配Key需唯一，避免重复
                if (execSupAndReqKeySet.add(supAndReqKey)) {
                    sameBatchSet.add(supAndReqKey);
                }
                sameBatchMap.put(keyString, sameBatchSet);
            }
        }

        // Keys are group identifiers with the prefixes error_, refno_, self_ or groupno_. Values
        // are the matching keys to be evaluated together.
        return sameBatchMap;
    }

    /**
     * 按相同组的数据拆分批次，每批包含指定数量的组。
     *
     * @param env
     * @param supplyArray
     */
    public List<Set<String>> splitData(ExecutionEnv env, JSONArray supplyArray) {
        // Batches are filled with whole groups, never with single keys, so a group is never split
        // across two batches.
        Map<String, Set<String>> sameBatchMap = initSameGroupData(env, supplyArray);
        List<Set<String>> splitKeys = new ArrayList<>(64);

        // 获取每批的组数，默认100
        boolean isBatchCompute = this.isBatchCompute();
        int subSize = DEFBATCHSIZE;
        if (isBatchCompute) {
            subSize = this.getSRBatchCount();
            // A configured count of zero falls back to 100 groups per batch. Without batch
            // computing, the default is always used.
            subSize = subSize == 0 ? DEFBATCHSIZE : subSize;
        }

        Set<String> supAndReqKeySet = new HashSet<>(subSize);
        int i = 0;
        for (Map.Entry<String, Set<String>> entrys : sameBatchMap.entrySet()) {
            Set<String> subSet = entrys.getValue();
            if (PlatformUtils.isNullSet(subSet)) {
                continue;
            }
            // i counts non-empty groups, not keys, so batches can differ widely in key count.
            // Example: 250 groups with a size of 100 give three batches of 100, 100 and 50 groups.
            i++;
            supAndReqKeySet.addAll(subSet);
            if (i == subSize) {
                splitKeys.add(supAndReqKeySet);
                // 达到指定批次大小之后，需从下一个开始重新计数，避免数据重复
                supAndReqKeySet = new HashSet<>(subSize);
                i = 0;
            }
        }
        // The last, partly filled batch is added only if it holds at least one group. Empty input
        // therefore yields an empty list.
        if (i > 0) {
            splitKeys.add(supAndReqKeySet);
        }

        log.info("-----------EcoEstimateSRBalance-----splitData---------subSize:" + subSize + ",splitKeys.size="
                + splitKeys.size() + ",supplyArray.size=" + supplyArray.size());

        return splitKeys;
    }

    public String batchExecute(ExecutionEnv env, List<Set<String>> supAndReqKeyList, int stepIdx) {
        // 是否批处理
        boolean isBatchCompute = this.isBatchCompute();
        // 计算数
        int dataAmount = 0;
        // 结果数
        int resultListSize = 0;
        // 评估中
        int pgzCount = 0;
        // 评估完成
        int pgwbCount = 0;

        int size = supAndReqKeyList.size();

        // The distributed path needs both the batch-compute setting and a positive batch count.
        // Otherwise the loop further down evaluates every batch locally.
        if (isBatchCompute && this.getSRBatchCount() > 0) {
            BatchTask task = BatchTask.create("EcoEstimateSRBalance");
            String taskId = task.getCalcId();
            task.setQueueName(this.getConsumerQueue());
            // Each event added below is dispatched to EstimateBatchTaskEvent on the configured
            // consumer queue.
            task.registBizClass(EstimateBatchTaskEvent.class);
            // 设置超时时间
            task.setTimeOut(TASKTIMEOUTLONG);

            int batch = 0;
            int allDataSize = 0;
            DynamicObject planProgram = this.getPlanProgram(env);
            for (int i = 0; i < size; ++i) {
                Set<String> subKeySet = supAndReqKeyList.get(i);
                ++batch;
                allDataSize += subKeySet.size();

                // Each event carries its own key set and batch number, plus the shared environment
                // parameters, run log and plan program, so it can be evaluated without this
                // object.
                Map<String, Object> batchParams = new HashMap<>(16);
                batchParams.put("subKeySet", subKeySet);
                batchParams.put("envCacheMap", env.getParams());
                batchParams.put("taskname", "Estimate_SRBalance");
                batchParams.put("runLog", env.getRunLog());
                batchParams.put("planProgram", planProgram);
                batchParams.put("batch", batch);

                task.addEvent(batchParams);
            }
            addTaskLog(taskId);
            long startTime = System.currentTimeMillis();
            boolean successful = true;
            String errorMsg = "";
            try {
                log.info(String.format(ResManager.loadKDString(
                        "EcoEstimateSRBalance_BatchTask分布式计算调度开始，[%1$s]个匹配号分发为共[%2$s]个任务...",
                        "EcoEstimateSRBalance_3", "mmc-pdm-business", new Object[0]), allDataSize, batch));
                log.info(String.format(ResManager.loadKDString(
                        "EcoEstimateSRBalance_BatchTask分布式计算调度开始，[%1$s]个匹配号分发为共[%2$s]个任务...",
                        "EcoEstimateSRBalance_3", "mmc-pdm-business", new Object[0]), allDataSize, batch));

                // Any exception from the task is caught below. The task is terminated in finally,
                // whether it succeeded or failed.
                task.startTask();

                log.info(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度结束...",
                        "EcoEstimateSRBalance_4", "mmc-pdm-business", new Object[0]));
                log.info(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度结束...",
                        "EcoEstimateSRBalance_4", "mmc-pdm-business", new Object[0]));
            } catch (Exception e) {
                log.error(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算出错：",
                        "EcoEstimateSRBalance_5", "mmc-pdm-business", new Object[0]) + e.getMessage(), e);
                log.error(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算出错：",
                        "EcoEstimateSRBalance_5", "mmc-pdm-business", new Object[0]) + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // 分布式出错或执行完成后，必须terminate
                task.terminate();
            }

            // The failure is raised only after terminate has run, and the message includes the
            // exception text captured above.
            if(!successful){
                throw new KDBizException(String.format(ResManager.loadKDString("计算供需平衡数据失败，请查看日志：“%1$s”。",
                        "EcoEstimateSRBalance_2",
                        "mmc-pdm-business", new Object[0]), errorMsg));
            }

            long enddate = System.currentTimeMillis() - startTime;
            // 获取本次计算的结果情况
            dataAmount = getIntegerCacheValue(getSRResultCacheString01());
            resultListSize = getIntegerCacheValue(getSRResultCacheString02());
            pgzCount = getIntegerCacheValue(getSRResultCacheString03());
            pgwbCount = getIntegerCacheValue(getSRResultCacheString04());

            // dataAmount is written to the step log, while the summary text reports the result,
            // in-evaluation and evaluation-complete counts.
            updateLogCount(stepIdx, dataAmount);
            String resultStr = String.format(ResManager.loadKDString("评估结果：%1$s条；评估中：%2$s条；评估完成：%3$s条。",
                    "EcoEstimateSRBalance_1",
                    "mmc-pdm-business", new Object[0]), resultListSize, pgzCount, pgwbCount);
            return resultStr;
        }

        // The local path runs the batches one after another. Each call returns a map holding the
        // four counters, and these are summed across batches.
        for (int i = 0; i < size; i++) {
            Set<String> subKeySet = supAndReqKeyList.get(i);
            // 逐批执行
            Map<String, Object> result =
                    SRBalanceExecImpl.getInstance().exec(env, null, null, null, subKeySet, false);
            // Each counter is cast straight from the result map, so exec must put all four keys
            // into the map as integers.
            int subDataAmount = (int)result.get("dataAmount");
            int subResultListSize = (int)result.get("resultListSize");
            int subPgzCount = (int)result.get("pgzCount");
            int subPgwbCount = (int)result.get("pgwbCount");

            dataAmount += subDataAmount;
            resultListSize += subResultListSize;
            pgzCount += subPgzCount;
            pgwbCount += subPgwbCount;
        }

        // 更新计算数量
        updateLogCount(stepIdx, dataAmount);
        String resultStr = String.format(ResManager.loadKDString("评估结果：%1$s条；评估中：%2$s条；评估完成：%3$s条。",
                "EcoEstimateSRBalance_1",
                "mmc-pdm-business", new Object[0]), resultListSize, pgzCount, pgwbCount);
        return resultStr;
    }
}
