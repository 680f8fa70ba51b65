/*
 * Gathers requirement data for an engineering-change estimate run. doWork reads three cached
 * values: the earliest supply date, the material IDs and the supply/requirement keys. It also
 * reads the model IDs flagged on the plan program's entries. splitData cuts the material IDs into
 * batches. getMinSupplyDate gives each batch its own earliest supply date, at the same index as
 * the batch. batchExecute then either sends one BatchTask event per batch or runs
 * GetRequireDataExecImpl batch by batch, and returns the requirement count that doWork reports.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.GetRequireDataExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class EcoEstimateGetRequireData  extends EcoEstimateBaseStep {

    private static final Log log = LogFactory.getLog(EcoEstimateGetRequireData.class);

    /**
     * Default number of materials per batch, used when batch computing is off or the configured
     * batch count is zero.
     */
    private static final int MATERIALBATCHSIZE = 100;

    public EcoEstimateGetRequireData(){

    }
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        super.doWork(env,stepIdx);
        // A null or empty cached string leaves minSupplyDate null, so no earliest supply date is
        // passed on.
        String minSupplyDates = getCacheValue(getMinSupplyDateCacheString());
        Date minSupplyDate = null;
        // A malformed date is only logged; minSupplyDate stays null and the step carries on rather
        // than failing.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            minSupplyDate = (minSupplyDates == null || "".equals(minSupplyDates)) ? null : sdf.parse(minSupplyDates);
        } catch (ParseException e1) {
            log.error(e1);
        }
        try{
            String materialIds = getCacheValue(getMaterialIdCacheString());
            String supAndReqKeys = getCacheValue(getReqSupCacheString());
            Set<Long> allMaterialIdSet = PlatformUtils.ParseStringToLongSet(materialIds);
            // Returns a message instead of throwing, and this path does not call updateLogCount.
            if (allMaterialIdSet == null || allMaterialIdSet.isEmpty()) {
                return ResManager.loadKDString("供应物料为空","EcoEstimateGetRequireData_0","mmc-pdm-business");
            }
            Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
            int dataAmount = 0;
            DynamicObject planProgram = getPlanProgram();


            log.info("-------EcoEstimateGetRequireData------allMaterialIdSet ="+allMaterialIdSet.size());
            DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("entryentity");
            // Only plan program entries with entryismrpoperat set count as requirement sources;
            // their resourceregister IDs are passed to every batch.
            List<Long> modelIds = collection.stream().filter(o -> o.getBoolean("entryismrpoperat")).map(o -> o.getLong("resourceregister.id")).collect(Collectors.toList());
            if (modelIds.isEmpty()) {
                log.info("-------EcoEstimateGetRequireData------entryismrpoperat is null ");
                // Records a count of zero in the run log before returning the "no requirement
                // source" message.
                updateLogCount(stepIdx, dataAmount);
                String resultStr = ResManager.loadKDString("未找到需求数据源，需求匹配数为0。","EcoEstimateGetRequireData_1","mmc-pdm-business");
                return resultStr;
            }
            //分批
            List<Set<Long>> splitMaterialIds = splitData(env ,allMaterialIdSet);
            dataAmount = batchExecute(env,splitMaterialIds,supAndReqKeySet,planProgram,minSupplyDate,modelIds);
            updateLogCount(stepIdx, dataAmount);
            String resultStr = String.format(ResManager.loadKDString("需求%1$s条，物料数%2$s条。","EcoEstimateGetRequireData_2","mmc-pdm-business"),dataAmount,allMaterialIdSet.size());
            log.info("------EcoEstimateGetRequireData---end-----resultStr = " +resultStr);
            return resultStr;
        }catch(Exception e){
            clearCacheValue(env);
            log.error(e);
            throw e;
        }
    }


    /**
     * Fills each new set up to subSize before starting the next, so every batch is full except
     * possibly the last. For example, 250 IDs with subSize 100 give sets of 100, 100 and 50. An
     * empty input yields an empty list.
     */
    public List<Set<Long>> splitData(ExecutionEnv env , Set<Long> allMaterialIdSet){

        boolean isBatchCompute = isBatchCompute();
        int subSize = EcoEstimateGetRequireData.MATERIALBATCHSIZE;
        if (isBatchCompute){
            // A configured batch count of zero falls back to 100 materials per batch.
            subSize = getMateriaBatchCount();
            if(subSize == 0){
                subSize = EcoEstimateGetRequireData.MATERIALBATCHSIZE;
            }
        }
        //生成分批的数据
        List<Set<Long>> splitMaterialIds = new ArrayList<Set<Long>>(16);
        int i = 0;
        Set<Long> subMaterialIdSet =new HashSet<>(subSize);
        for(Long materialId : allMaterialIdSet){
            // The i == 0 test discards the set made before the loop and registers a fresh one, so
            // the first set is always in the list.
            if(i == 0 || subMaterialIdSet.size() >= subSize){
                subMaterialIdSet = new HashSet<>(subSize);
                splitMaterialIds.add(subMaterialIdSet);
            }
            ++i;
            subMaterialIdSet.add(materialId);
        }

        log.info("-----------EcoEstimateGetRequireData-----splitData---------subSize:"+subSize+",allMaterialIdSet.size="+allMaterialIdSet.size()+",splitMaterialIds.size="+splitMaterialIds.size());

        return splitMaterialIds;
    }


    /**
     * The dates list must line up index by index with splitMaterialIds, because batch i reads
     * dateList.get(i) in both modes.
     */
    public int batchExecute(ExecutionEnv env,List<Set<Long>> splitMaterialIds,Set<String> supAndReqKeySet, DynamicObject planProgram,Date minSupplyDate,List<Long> modelIds){
        boolean isBatchCompute = isBatchCompute();
        //预先处理minSupplyDate
        List<Date> dateList = getMinSupplyDate(env,splitMaterialIds,supAndReqKeySet,minSupplyDate);
        int dataAmount = 0;
        int size = splitMaterialIds.size();
        // Distributed tasks run only when batch computing is on and the configured count is
        // positive. With a zero count, splitData uses 100 per batch and this method falls to the
        // sequential branch.
        if(isBatchCompute && getMateriaBatchCount() > 0){
            BatchTask task = BatchTask.create("EcoEstimateGetRequreData");
            String taskId = task.getCalcId();
            task.setQueueName(getConsumerQueue());
            task.registBizClass(EstimateBatchTaskEvent.class);
            task.setTimeOut(TASKTIMEOUTLONG);
            int batch = 0;
            int allDataSize = 0;
            // Each batch becomes one task event holding its material set, its own earliest supply
            // date, the shared keys, plan program and model IDs, the run log and the environment
            // parameters.
            for(int i=0;i< size;i++){
                Set<Long> materialIdSet = splitMaterialIds.get(i);
                ++batch;
                allDataSize+=   materialIdSet.size();
                Map<String,Object> batchParams = new HashMap<>(16);
                batchParams.put("materialidset",materialIdSet);
                batchParams.put("supAndReqKeySet",supAndReqKeySet);
                batchParams.put("planProgram",planProgram);
                batchParams.put("minSupplyDate",dateList.get(i));
                batchParams.put("modelIds",modelIds);
                batchParams.put("runLog",env.getRunLog());
                batchParams.put("envCacheMap",env.getParams());
                batchParams.put("taskname","Estimate_GetRequireData");
                batchParams.put("batch",batch);
                task.addEvent(batchParams);
            }
            // The task ID is logged before the task starts.
            addTaskLog(taskId);
            long startTime = System.currentTimeMillis();
            boolean successful = true;
            String errorMsg = "";
            try {
                log.info(String.format(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算调度开始，[%1$s]个物料分发为共[%2$s]个任务...","EcoEstimateGetRequireData_4","mmc-pdm-business"),allDataSize,batch));
                log.info(String.format(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算调度开始，[%1$s]个物料分发为共[%2$s]个任务...","EcoEstimateGetRequireData_4","mmc-pdm-business"),allDataSize,batch));
                task.startTask();
                log.info(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算调度结束...","EcoEstimateGetRequireData_5","mmc-pdm-business"));
                log.info(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算调度结束...","EcoEstimateGetRequireData_5","mmc-pdm-business"));
            } catch (Exception e) {
                log.error(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算出错：","EcoEstimateGetRequireData_6","mmc-pdm-business") + e.getMessage(), e);
                log.error(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算出错：","EcoEstimateGetRequireData_6","mmc-pdm-business") + e.getMessage(), e);
                successful = false;
                errorMsg = PlatformUtils.getExceptionString(e);
            } finally {
                // 作业执行完后，回收计算单元等计算资源
                task.terminate();
            }
            // Any failure during the task run surfaces as a KDBizException carrying the full
            // exception text, after the task has been terminated.
            if (!successful) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("获取评估运算的需求数据存在失败，请查看日志：“%1$s”。", "EcoEstimateGetRequireData_3", "mmc-pdm-business"), errorMsg));
            }
            long enddate =  System.currentTimeMillis() - startTime;
            log.info(String.format(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算完毕,allDataSize.size = %1$s ,cost: %2$s ms","EcoEstimateGetRequireData_7","mmc-pdm-business"),allDataSize, enddate));
            log.info(String.format(ResManager.loadKDString("EcoEstimateGetRequireData_BatchTask分布式计算完毕,allDataSize.size = %1$s ,cost: %2$s ms","EcoEstimateGetRequireData_7","mmc-pdm-business"),allDataSize, enddate));

            // In distributed mode the events return no counts here. The total is read from the
            // cache under the requirement-amount key instead of being summed.
            dataAmount = getIntegerCacheValue(getRequireDataAmountCacheString());

        }else{
            for(int i=0;i< size;i++){
                Set<Long> materialIdSet = splitMaterialIds.get(i);
                // The sequential path adds up the count returned by each batch's exec call. Each
                // call passes null for two arguments and false for the last flag.
                dataAmount += GetRequireDataExecImpl.getInstance().exec(env,planProgram,null,null,supAndReqKeySet,materialIdSet,dateList.get(i),modelIds,false);
            }
        }
        return dataAmount;
    }


    /**
     * 获取每批物料对应的最早供应日期
     */
    public List<Date> getMinSupplyDate(ExecutionEnv env, List<Set<Long>> splitMaterialIds,Set<String> supAndReqKeySet,Date minSupplyDate){
        // With a single batch, the date read from the cache is used as is, and no supply data is
        // scanned.
        List<Date> dataList = new ArrayList<Date>(16);
        if(splitMaterialIds.size() == 1){
            dataList.add(minSupplyDate);
            return dataList;
        }
        //获取所有供应数据
        JSONArray allSupplyArray = getAllSupplyArray(supAndReqKeySet);
        // Each batch starts from getDefaultDate and keeps the earliest billdate among its own
        // materials. If no supply row matches a batch, that batch keeps the default date.
        Date defaultDate = getDefaultDate();
        int size = allSupplyArray.size();
        // Every supply row is scanned once per batch, so the cost grows with batches times rows.
        for(int i=0;i < splitMaterialIds.size();i++){
            Set<Long> materialIdSet = splitMaterialIds.get(i);
            Date currentSupplyDate = defaultDate;
            for(int j = 0;j<size;j++){
                JSONObject dataObject = allSupplyArray.getJSONObject(j);
                // Rows flagged by isExceptionError are left out of the earliest-date search.
                if(isExceptionError(dataObject)){
                    continue;
                }
                Long materialId = dataObject.getLong("material");
                if(!materialIdSet.contains(materialId)){
                    continue;
                }
                // Only a strictly earlier billdate replaces the current value. For example, rows
                // dated day 10 and day 3 within a later default date leave day 3.
                if(currentSupplyDate.after(dataObject.getDate("billdate"))){
                    currentSupplyDate = dataObject.getDate("billdate");
                }
            }
            dataList.add(currentSupplyDate);
        }
        return dataList;
    }

}
