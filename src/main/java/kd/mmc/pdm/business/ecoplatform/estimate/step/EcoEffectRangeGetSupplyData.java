/*
 * Finds supply data for the materials that EcoEffectRangeGetRequireData cached during an
 * engineering change estimate. doWork reads those material ids and the demand/supply keys,
 * collects the enabled supply data sources of the plan program, and passes the materials to
 * batchExecute in chunks built by splitData. The chunks either become events of one distributed
 * BatchTask, whose total is read back from the cache afterwards, or go one by one to
 * EffectRangeGetSupplyDataImpl with their counts summed. Any exception clears the run's cache and
 * is rethrown.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeGetSupplyDataImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围取供应
 */
public class EcoEffectRangeGetSupplyData extends EcoEstimateBaseStep {
    private static final Log log = LogFactory.getLog(EcoEffectRangeGetSupplyData.class);
    /**
     * Default chunk size, used when batch compute is off or the configured count is 0.
     */
    private static final int MATERIALBATCHSIZE = 100;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        super.doWork(env, stepIdx);
        try {
            //缓存取需求物料数据
            String materialIds = this.getCacheValue(getMaterialIdCacheString());
            String supAndReqKeys = this.getCacheValue(getReqSupCacheString());
            Set<Long> allMaterialIdSet = PlatformUtils.ParseStringToLongSet(materialIds);
            // A null or empty material set ends the step with a message, and no supply lookup is
            // done.
            if(allMaterialIdSet == null || allMaterialIdSet.isEmpty()){
                return ResManager.loadKDString("需求物料为空","EcoEffectRangeGetSupplyData_0","mmc-pdm-business");
            }
            // The key set is not split; every chunk receives all of it.
            Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
            int dataAmount = 0;
            //取方案
            DynamicObject planProgram = this.getPlanProgram();
            log.info("-------EcoEffectRangeGetSupplyData------allMaterialIdSet =" + allMaterialIdSet.size());
            // 标记供应字段
            DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("scentryentity");
            // Only entries flagged entryisscmrpoperat contribute their resource id.
            List<Long> modelIds = collection.stream()
                    .filter(o -> o.getBoolean("entryisscmrpoperat"))
                    .map(o -> o.getLong("resourceregisters.id"))
                    .collect(Collectors.toList());
            // With no supply source, a count of 0 is logged and the step returns a message.
            if(modelIds.isEmpty()){
                log.info("-------EcoEffectRangeGetSupplyData------entryisscmrpoperat is null ");
                updateLogCount(stepIdx, dataAmount);
                String resultStr = ResManager.loadKDString("未找到供应数据源，供应匹配数为0。","EcoEffectRangeGetSupplyData_1","mmc-pdm-business");
                return resultStr;
            }
            List<Set<Long>> splitMaterialIds = splitData(env, allMaterialIdSet);
            dataAmount = this.batchExecute(env, splitMaterialIds, supAndReqKeySet, planProgram, modelIds);
            updateLogCount(stepIdx, dataAmount);
            String resultStr = String.format(ResManager.loadKDString("供应“%1$s”条，物料数“%2$s”条。","EcoEffectRangeGetSupplyData_2","mmc-pdm-business"), dataAmount, allMaterialIdSet.size());
            log.info("------EcoEffectRangeGetSupplyData---end-----resultStr = " + resultStr);
            return resultStr;
        }catch (Exception e){
            //发生错误清理缓存数据。
            this.clearCacheValue(env);
            log.error(e);
            throw e;
        }
    }

    /**
     * Splits the ids into chunks of at most subSize in iteration order. For example, 250 ids with
     * a size of 100 give chunks of 100, 100 and 50.
     */
    public List<Set<Long>> splitData(ExecutionEnv env, Set<Long> allMaterialIdSet) {
        boolean isBatchCompute = isBatchCompute();
        //可配置
        int subSize = MATERIALBATCHSIZE;
        if (isBatchCompute) {
            subSize = getMateriaBatchCount();
            if (subSize == 0) {
                subSize = MATERIALBATCHSIZE;
            }
        }
        List<Set<Long>> splitMaterialIds = new ArrayList<>(16);
        int i = 0;
        Set<Long> subMaterialIdSet = new HashSet<>(subSize);
        for (Long materialId : allMaterialIdSet) {
            // The first id always opens a chunk; after that, a new chunk starts only when the
            // current one holds subSize ids.
            if (i == 0 || subMaterialIdSet.size() >= subSize) {
                subMaterialIdSet = new HashSet<>(subSize);
                splitMaterialIds.add(subMaterialIdSet);
            }
            i++;
            subMaterialIdSet.add(materialId);
        }
        log.info("-----------EcoEffectRangeGetSupplyData-----splitData---------subSize:" + subSize
                + ",allMaterialIdSet.size=" + allMaterialIdSet.size() + ",splitMaterialIds.size=" + splitMaterialIds.size());
        return splitMaterialIds;
    }

    /**
     * Runs the chunks either as one distributed task or sequentially in this thread, and returns
     * the total supply count.
     */
    public int batchExecute(ExecutionEnv env, List<Set<Long>> splitMaterialIds, Set<String> supAndReqKeySet
            , DynamicObject planProgram, List<Long> modelIds) {
        //取数据源异步批量分次计算取供应数据
        boolean isBatchCompute = isBatchCompute();
        int dataAmount = 0;
        int size = splitMaterialIds.size();
        // With batch compute on but a count of 0, splitData already used chunks of 100, and those
        // run sequentially in the else branch.
        if (isBatchCompute && getMateriaBatchCount() > 0) {
            //多线程执行
            //异步任务预先初始化
            BatchTask task = BatchTask.create("EcoEffectRangeGetSupplyData");
            String taskId = task.getCalcId();
            task.setQueueName(getConsumerQueue());
            task.registBizClass(EstimateBatchTaskEvent.class);
            //多长时间自动杀退
            task.setTimeOut(TASKTIMEOUTLONG);
            int batch = 0;
            int allDataSize = 0;
            for (int i = 0; i < size; i++) {
                Set<Long> materialIdSet = splitMaterialIds.get(i);
                batch++;
                allDataSize += materialIdSet.size();
                // Each event carries its own chunk plus the shared keys, plan program, model ids,
                // run log, env params and a batch number starting at 1.
                Map<String, Object> batchParams = new HashMap<>(16);
                batchParams.put("materialidset", materialIdSet);
                batchParams.put("supAndReqKeySet", supAndReqKeySet);
                batchParams.put("planProgram", planProgram);
                batchParams.put("modelIds", modelIds);
                batchParams.put("runLog", env.getRunLog());//日志获取
                batchParams.put("envCacheMap", env.getParams());
                batchParams.put("taskname", "EffectRange_GetSupplyData");
                batchParams.put("batch", batch);//批次号
                task.addEvent(batchParams);
            }
            // The task id is registered with the step log before the task starts.
            this.addTaskLog(taskId);
            long startTime = System.currentTimeMillis();
            boolean successful = true;
            String errorMsg = "";
            try {
                log.info(String.format(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度开始，[%1$s]个物料分发为共[%2$s]个任务...", "EcoEffectRangeGetSupplyData_4", "mmc-pdm-business"), allDataSize, batch));
                log.info(String.format(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度开始，[%1$s]个物料分发为共[%2$s]个任务...", "EcoEffectRangeGetSupplyData_4", "mmc-pdm-business"), allDataSize, batch));
                task.startTask();
                log.info(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度结束...", "EcoEffectRangeGetSupplyData_5", "mmc-pdm-business"));
                log.info(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算调度结束...", "EcoEffectRangeGetSupplyData_5", "mmc-pdm-business"));
            } catch (Exception e) {
                log.error(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算出错：", "EcoEffectRangeGetSupplyData_6", "mmc-pdm-business") + e.getMessage(), e);
                log.error(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算出错：", "EcoEffectRangeGetSupplyData_6", "mmc-pdm-business") + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // The task is terminated whether or not startTask threw.
                task.terminate();
            }
            // A failure becomes a KDBizException carrying the exception text; doWork's catch then
            // clears the cache and rethrows it.
            if (!successful) {
                throw new KDBizException(String.format(ResManager.loadKDString("获取影响范围运算的供应数据存在失败，请查看日志：“%1$s”。", "EcoEffectRangeGetSupplyData_3", "mmc-pdm-business"), errorMsg));
            }
            long enddate = System.currentTimeMillis() - startTime;
            log.info(String.format(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算完毕,allDataSize.size =%1$s,cost: %2$s ms", "EcoEffectRangeGetSupplyData_7", "mmc-pdm-business"), allDataSize, enddate));
            log.info(String.format(ResManager.loadKDString("EcoEffectRangeGetSupplyData_BatchTask分布式计算完毕,allDataSize.size =%1$s,cost: %2$s ms", "EcoEffectRangeGetSupplyData_7", "mmc-pdm-business"), allDataSize, enddate));
            //多线程-重新取供应数量
            dataAmount = this.getIntegerCacheValue(getRequireDataAmountCacheString());
        } else {
            //单线程-循环取供应
            for (int i = 0; i < size; i++) {
                Set<Long> materialIdSet = splitMaterialIds.get(i);
                // Adds the count each call returns for its chunk.
                dataAmount += EffectRangeGetSupplyDataImpl.getInstance().exec(env, planProgram, null, null, supAndReqKeySet, materialIdSet, modelIds, false);
            }
        }
        return dataAmount;
    }
}
