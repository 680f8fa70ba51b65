/*
 * Runs the order-impact estimate step for engineering-change BOM entries. It reads entry IDs
 * cached under the effect-order key, expands them to their downstream entries, and packs whole
 * entry groups into batches. The batches run either as distributed BatchTask events or one after
 * another through EffectOrderExecImpl. Both paths return a map keyed errormsg, successSize and
 * allSize, which doWork turns into the step's result message and log count. The distributed path
 * gets its totals back through cache entries, not through return values.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectOrderExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Gets cache access, batch settings, the timeout and log helpers from EcoEstimateBaseStep.
 */
public class EcoEstimateUpdateOrder extends EcoEstimateBaseStep {

    private final static Log log = LogFactory.getLog(EcoEstimateUpdateOrder.class);

    /**
     * The default number of groups per batch, not IDs per batch. It is used when batch computing
     * is off or the configured count is zero.
     */
    private final static int DEFBATCHSIZE = 10;

    /**
     * Returns a user-facing message instead of throwing for most failures. Only exceptions
     * escaping the inner catch reach the outer one, which clears the cache and rethrows.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx)
    {
        super.doWork(env, stepIdx);
        try {
            String ecoBomEntryIds = getCacheValue(getEffectOrderIdCacheString());
            // There are two separate empty checks. One is for a missing or empty cache string, and
            // the other is for a string that parses to no IDs. Both give the same "nothing to
            // affect" message.
            if (StringUtils.isEmpty(ecoBomEntryIds)) {
                return ResManager.loadKDString("暂无需要影响订单的数据.", "EcoEstimateUpdateOrder_0", "mmc-pdm-business");
            }
            Set<Long> ecoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(ecoBomEntryIds);
            if (ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()) {
                return ResManager.loadKDString("暂无需要影响订单的数据.", "EcoEstimateUpdateOrder_0", "mmc-pdm-business");
            }

            String resultStr = "";
            try {
                // 获取工程变更下游的工程变更单分录Id
                Set<Long> allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);

                List<List<Long>> splitList = splitData(allEntryIdSet);
                Map<String, Object> resultMap = batchExecute(env, splitList);

                // Missing keys default to an empty string or zero. A non-numeric count makes
                // Integer.parseInt throw, and the inner catch turns that into a message.
                String errorMsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
                int allSize = resultMap.get("allSize") == null ? 0 : Integer.parseInt(resultMap.get("allSize").toString());
                int successSize = resultMap.get("successSize") == null ? 0
                    : Integer.parseInt(resultMap.get("successSize").toString());
                resultStr = String.format(
                        ResManager.loadKDString("成功生成组件清单变更数:“%1$s”,错误信息:“%2$s”。", "EcoEstimateUpdateOrder_1", "mmc-pdm-business"),
                        successSize, errorMsg);
                // The step log records the total number of entries processed, not the number of
                // successes.
                updateLogCount(stepIdx, allSize);
                log.info("------EcoEstimateUpdateOrder---end-----resultStr = " + resultStr);
            }
            catch (Exception e) {
                log.error(e);
                resultStr = String.format(ResManager.loadKDString("订单更新发生错误：“%1$s”。", "EcoEstimateUpdateOrder_2", "mmc-pdm-business"), e.getMessage());
            }

            return resultStr;
        }
        catch (Exception e) {
            clearCacheValue(env);
            log.error(e);
            throw e;
        }
    }

    /**
     * Delegates grouping to GetEcoEffectOrderBusiness. splitData keeps each returned inner list
     * whole inside a single batch.
     */
    public List<List<Long>> initSameGroupData(Set<Long> allEntryIdSet) {
        // 将需要计算的数据，按组进行拆分
        List<List<Long>> splitList = GetEcoEffectOrderBusiness.getInstance().splitEcoBomData(allEntryIdSet);
        return splitList;
    }

    /**
     * Merges whole groups into batches of subSize groups each, so a batch can hold more than
     * subSize IDs. Example: groups of 3, 1 and 4 IDs with subSize 2 give one batch of 4 IDs and
     * one batch of 4 IDs.
     */
    public List<List<Long>> splitData(Set<Long> allEntryIdSet) {
        List<List<Long>> splitList = initSameGroupData(allEntryIdSet);

        List<List<Long>> splitKeys = new ArrayList<>(64);

        boolean isBatchCompute = isBatchCompute();
        int subSize = DEFBATCHSIZE;
        // The configured batch count applies only when batch computing is on. A configured count
        // of zero falls back to the default.
        if (isBatchCompute) {
            subSize = getEffectOrderBatchCount();
            if (subSize == 0) {
                subSize = DEFBATCHSIZE;
            }
        }
        // A negative subSize would make this ArrayList constructor throw.
        List<Long> splitEntryIdList = new ArrayList<>(subSize);
        int i = 0;
        int size = splitList.size();

        for (int t = 0; t < size; t++) {
            List<Long> oneList = splitList.get(t);
            i++;
            splitEntryIdList.addAll(oneList);
            if (i == subSize) {
                splitKeys.add(splitEntryIdList);
                splitEntryIdList = new ArrayList<>(subSize);
                i = 0;
            }
        }
        // 剩余不足一批的数据单独成批
        if (!splitEntryIdList.isEmpty()) {
            splitKeys.add(splitEntryIdList);
        }

        log.info("-----------EcoEstimateUpdateOrder-----splitData---------subSize:"
            + subSize + ",splitList.size =" + splitList.size() + ",splitKeys.size=" + splitKeys.size()
                        + ",allEntryIdSet.size=" + allEntryIdSet.size());
        return splitKeys;
    }

    /**
     * 批量执行
     * @param env 上下文对象
     * @param splitList 分组后的数据
     */
    public Map<String, Object> batchExecute(ExecutionEnv env, List<List<Long>> splitList)
    {
        // 判断是否为分布式计算
        boolean isBatchCompute = isBatchCompute();
        Map<String, Object> retMap = new HashMap<>(16);
        int size = splitList.size();
        int successSize = 0;
        int allSize = 0;
        StringBuilder sbString = new StringBuilder();
        // The distributed path runs only when batch computing is on and the configured count is
        // positive. When the count is zero, splitData has used the default size and the batches
        // run locally instead.
        if (isBatchCompute && getEffectOrderBatchCount() > 0) {
            // 创建BatchTask
            BatchTask task = BatchTask.create("EcoEstimateEffectOrder");

            String taskId = task.getCalcId();

            task.setQueueName(getConsumerQueue());
            // 注册具体的事件处理类
            task.registBizClass(EstimateBatchTaskEvent.class);
            // 超时时间
            task.setTimeOut(TASKTIMEOUTLONG);

            // Each batch becomes one event. The event carries its ID list, the run log, the
            // environment parameters, a task name and a batch number starting at 1.
            int batch = 0;
            int allDataSize = 0;
            for (int i = 0; i < size; i++) {
                List<Long> ecoBomEntryIdList = splitList.get(i);
                batch++;
                allDataSize += ecoBomEntryIdList.size();
                Map<String, Object> batchParams = new HashMap<>(16);
                batchParams.put("ecoBomEntryIdList", ecoBomEntryIdList);
                batchParams.put("runLog", env.getRunLog());
                batchParams.put("envCacheMap", env.getParams());
                batchParams.put("taskname", "Estimate_EffectOrder");
                batchParams.put("batch", batch);
                // 添加计算事件
                task.addEvent(batchParams);
            }

            // The task ID is logged before startTask runs, so the task can be traced even if the
            // run fails.
            addTaskLog(taskId);

            long startTime = System.currentTimeMillis();
            boolean successful = true;
            String errorMsg = "";
            // The failure flag and error text are captured here and thrown only after the finally
            // block has terminated the task.
            try {
                log.info(String
                    .format(ResManager.loadKDString(
                        "EcoEstimateUpdateOrder_BatchTask分布式计算调度开始，[%1$s]个工程变更分录ID分发为共[%2$s]个任务...",
                        "EcoEstimateUpdateOrder_4", "mmc-pdm-business"), allDataSize, batch));
                log.info(String
                    .format(ResManager.loadKDString(
                        "EcoEstimateUpdateOrder_BatchTask分布式计算调度开始，[%1$s]个工程变更分录ID分发为共[%2$s]个任务...",
                        "EcoEstimateUpdateOrder_4", "mmc-pdm-business"), allDataSize, batch));
                // 开始运行
                task.startTask();
                log.info(ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算调度结束...", "EcoEstimateUpdateOrder_5", "mmc-pdm-business"));
                log.info(ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算调度结束...", "EcoEstimateUpdateOrder_5", "mmc-pdm-business"));
            }
            catch (Exception e) {
                log.error(ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算出错：", "EcoEstimateUpdateOrder_6", "mmc-pdm-business")
                    + e.getMessage(), e);
                log.error(ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算出错：", "EcoEstimateUpdateOrder_6", "mmc-pdm-business")
                    + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            }
            finally {
                // Terminating in finally releases the task whether startTask succeeds or throws.
                task.terminate();
            }

            // A distributed failure is raised as KDBizException carrying the full exception text,
            // and doWork's inner catch turns it into a message.
            if (!successful) {
                throw new KDBizException(String.format(ResManager.loadKDString("更新订单信息失败，请查看日志：“%1$s”。", "EcoEstimateUpdateOrder_3", "mmc-pdm-business"), errorMsg));
            }

            long enddate = System.currentTimeMillis() - startTime;

            log.info(String.format(
                ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算完毕,allDataSize.size = %1$s ,cost: %2$s ms",
                    "EcoEstimateUpdateOrder_7", "mmc-pdm-business"),
                allDataSize, enddate));
            log.info(String.format(
                ResManager.loadKDString("EcoEstimateUpdateOrder_BatchTask分布式计算完毕,allDataSize.size = %1$s ,cost: %2$s ms",
                    "EcoEstimateUpdateOrder_7", "mmc-pdm-business"),
                allDataSize, enddate));

            // The distributed totals are read from the message, success and all-size cache entries
            // rather than from the task itself.
            errorMsg = getCacheValue(getEffectOrderMsgCacheString());
            successSize = getIntegerCacheValue(getEffectOrderSucessCacheString());
            allSize = getIntegerCacheValue(getEffectOrderAllSizeCacheString());

            retMap.put("errormsg", errorMsg);
            retMap.put("successSize", successSize);
            retMap.put("allSize", allSize);

            log.info(String.format(
                ResManager.loadKDString("EcoEstimateUpdateOrder_errorMsg = %1$s ,successSize: %2$s ,allSize: %3$s ",
                    "EcoEstimateUpdateOrder_8", "mmc-pdm-business"),
                errorMsg, successSize, allSize));
            log.info(String.format(
                ResManager.loadKDString("EcoEstimateUpdateOrder_errorMsg = %1$s ,successSize: %2$s ,allSize: %3$s ",
                    "EcoEstimateUpdateOrder_8", "mmc-pdm-business"),
                errorMsg, successSize, allSize));

            return retMap;
        }

        // The local path runs the batches one after another. It passes null for two arguments and
        // false for the last flag. Example: batches returning allSize 5 and 3 and successSize 4
        // and 3 give totals of 8 and 7.
        for (int i = 0; i < size; i++) {
            List<Long> ecoBomEntryIdList = splitList.get(i);
            // 执行订单影响计算
            Map<String, Object> resultMap =
                    EffectOrderExecImpl.getInstance().exec(env, null, null, ecoBomEntryIdList, false);
            String errormsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
            allSize += resultMap.get("allSize") == null ? 0 : Integer.parseInt(resultMap.get("allSize").toString());
            successSize += resultMap.get("successSize") == null ? 0
                : Integer.parseInt(resultMap.get("successSize").toString());

            // Only non-empty batch messages are kept, each followed by CRLF. The combined text
            // therefore ends with a line break when any message exists.
            if (!StringUtils.isEmpty(errormsg)) {
                sbString.append(errormsg).append("\r\n");
            }
        }
        retMap.put("errormsg", sbString.toString());
        retMap.put("successSize", successSize);
        retMap.put("allSize", allSize);

        return retMap;
    }

}
