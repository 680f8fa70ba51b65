/*
 * Matches supply and demand records for the effect-range estimate. It reads the cached match keys,
 * groups them by the change BOM entry each belongs to, and packs those groups into batches. Each
 * batch then runs either as one event of a distributed BatchTask or in-line through
 * EffectRangeSRMatchExecImpl. doWork calls splitData and then batchExecute, and clears the step
 * cache before rethrowing any failure. The distributed path reads its totals back from cache keys
 * after the task ends, while the synchronous path adds up the counts each call returns; both
 * record the data amount against the step index and report the result count.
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
import kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask.EstimateBatchTaskEvent;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeSRMatchExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围服务类
 *      用途：用于影响范围匹配供需数据
 */
public class EcoEffectRangeSRMatch extends EcoEstimateBaseStep{

	private static final Log log = LogFactory.getLog(EcoEffectRangeSRMatch.class);
	/**
	 * Fallback number of change entries per batch, used when batch computing is off or the
	 * configured batch count is zero.
	 */
	private static final int DEFBATCHSIZE = 100;

	/**
	 * 供需匹配
	 * @param env
	 * @param stepIdx
	 * @return
	 */
	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		super.doWork(env, stepIdx);

		try{

			//从缓存中取出影响范围相关的供需匹配号
			String supAndReqKeys = getCacheValue(getReqSupCacheString());
			Set<String> supAndReqKeySet = PlatformUtils.ParseStringToSet(supAndReqKeys);
			// A missing or empty key list ends the step here with a message, without splitting or
			// executing anything.
			if(supAndReqKeySet==null || supAndReqKeySet.isEmpty()){
				return ResManager.loadKDString("暂无供需匹配数据。", "EcoEffectRangeSRMatch_0", "mmc-pdm-business", new Object[0]);
			}

			//1、分组：同一变更子件行的所有供需匹配结果，不会分到多个组里面。
			List<Set<String>> supAndReqKeyList = splitData(env, supAndReqKeySet);

			//2、具体的批量执行代码。
			String resultStr = batchExecute(env, supAndReqKeyList, stepIdx);

			return resultStr;
		}catch (Exception ex){
			// The step cache is cleared only on failure, and the exception then propagates
			// unchanged; a successful run leaves the cache in place.
			clearCacheValue(env);
			throw ex;
		}

	}


	/**
	 * The same count sizes the batches in splitData and, when it is positive, selects the
	 * distributed path in batchExecute.
	 */
	public int getOneBatchCount() {
		return getMateriaBatchCount();
	}



	/**
	 * Returns sets of match keys, each holding all keys of up to subSize change entries. For
	 * example, with subSize 100 and keys spread over 250 entries, the result holds three sets
	 * covering 100, 100 and 50 entries, and the number of keys in each set depends on how many
	 * keys each entry has. With no rows the list is empty.
	 */
	public List<Set<String>> splitData(ExecutionEnv env, Set<String> supAndReqKeySet) {
		List<Set<String>> splitKeys = new ArrayList<Set<String>>(64);

		boolean isBatchCompute = isBatchCompute();
		int subSize = DEFBATCHSIZE;
		// With batch computing on but a count of zero, sizing falls back to 100, yet batchExecute
		// will still run the sets synchronously.
		if(isBatchCompute){
			subSize = getOneBatchCount();
			if(subSize==0){
				subSize = DEFBATCHSIZE;
			}
		}

		JSONArray allRequireArray = getAllRequireArray(supAndReqKeySet);
		int reqSize = allRequireArray.size();
		Map<Long, Set<String>> groupMap = new HashMap<>(16);
		//按照变更子件行分组
		for(int i=0;i<reqSize;i++){
			JSONObject reqObject = allRequireArray.getJSONObject(i);
			Long ecoBomEntryId = reqObject.getLong("ecobomentryid");
			String supAndReqKey = reqObject.getString("supandreqkey");
			// HashMap accepts a null key, so rows with no entry id fall into one shared group.
			Set<String> set = groupMap.get(ecoBomEntryId);
			if(set==null){
				set = new HashSet<>(16);
			}
			set.add(supAndReqKey);
			groupMap.put(ecoBomEntryId, set);
		}


		//每subSize个子件行的匹配号合为一批
		Set<String> subSupAndReqKeySet = new HashSet<>(subSize);
		int i=0;
		for(Map.Entry<Long, Set<String>> entrys:groupMap.entrySet()){
			i++;
			Set<String> subKeys = entrys.getValue();
			subSupAndReqKeySet.addAll(subKeys);
			// The counter tracks entries, not keys, and resets to zero after each full set is
			// stored.
			if(i == subSize){
				splitKeys.add(subSupAndReqKeySet);
				subSupAndReqKeySet = new HashSet<>(subSize);
				i=0;
			}
		}

		// Stores the final partial set; when the entry count divides evenly, i is zero here and no
		// empty set is added.
		if(i>0){
			splitKeys.add(subSupAndReqKeySet);
		}
		log.info("-----------EcoEffectRangeSRMatch-----splitData---------subSize:" + subSize + ",splitKeys.size="+splitKeys.size() + ",supAndReqKeySet.size=" + supAndReqKeySet.size());

		return splitKeys;
	}



	public String batchExecute(ExecutionEnv env, List<Set<String>> supAndReqKeyList, int stepIdx) {

		boolean isBatchCompute = isBatchCompute();
		int dataAmount = 0;
		int resultListSize = 0;
		int size = supAndReqKeyList.size();

		// Only batch computing with a positive batch count distributes the work; otherwise the
		// sets run one after another in this thread.
		if(isBatchCompute && getOneBatchCount()>0){
			//初始化批量任务
			BatchTask task = BatchTask.create("EcoEffectRangeSRMatch");
			String taskId = task.getCalcId();
			//设置任务的消费队列
			task.setQueueName(getConsumerQueue());
			task.registBizClass(EstimateBatchTaskEvent.class);//业务实现类
			task.setTimeOut(TASKTIMEOUTLONG);//设置超时

			int batch = 0;
			int allDataSize = 0;

			DynamicObject planProgram = getPlanProgram(env);
			//每个批次一个参数
			for (int i=0;i< size; i++) {
				Set<String> subKeySet = supAndReqKeyList.get(i);
				batch++;
				allDataSize += subKeySet.size();
				//按map存储数据，以便不同类型的参数传递。
				Map<String, Object> batchParams = new HashMap<>(16);
				batchParams.put("subKeySet", subKeySet);
				batchParams.put("envCacheMap", env.getParams());
				batchParams.put("taskname", "EffectRange_SRMatch");
				batchParams.put("runLog", env.getRunLog());
				batchParams.put("planProgram", planProgram);
				// batch is a 1-based sequence number, one for each event added.
				batchParams.put("batch", batch);

				task.addEvent( batchParams);
			}
			//增加批次等任务日志
			addTaskLog(taskId);

			long startTime = System.currentTimeMillis();
			boolean successful = true;
			String errorMsg = "";
			// A failure from the task is only recorded here; the task is terminated in finally,
			// and the business exception carrying the exception text is thrown after that.
			try {
				log.info(String.format(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度开始，[%1$s]个匹配号分发为共[%2$s]个任务...", "EcoEffectRangeSRMatch_3", "mmc-pdm-business", new Object[0]),allDataSize,batch));
				log.info(String.format(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度开始，[%1$s]个匹配号分发为共[%2$s]个任务...", "EcoEffectRangeSRMatch_3", "mmc-pdm-business", new Object[0]),allDataSize,batch));
				//开始执行
				task.startTask();
				log.info(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度结束...", "EcoEffectRangeSRMatch_4", "mmc-pdm-business", new Object[0]));
				log.info(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算调度结束...", "EcoEffectRangeSRMatch_4", "mmc-pdm-business", new Object[0]));
			}catch (Exception e){
				log.error(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算出错：", "EcoEffectRangeSRMatch_5", "mmc-pdm-business", new Object[0])+e.getMessage(), e);
				log.error(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算出错：", "EcoEffectRangeSRMatch_5", "mmc-pdm-business", new Object[0])+e.getMessage(), e);
				successful = false;
				errorMsg = PlatformUtils.getExceptionString(e);
			}
			finally{
				//结束任务
				task.terminate();
			}
			if(!successful){
				throw new KDBizException(String.format(ResManager.loadKDString("影响范围：供需匹配数据匹配失败，请查看日志：“%1$s”。", "EcoEffectRangeSRMatch_2", "mmc-pdm-business", new Object[0]), errorMsg));
			}
			long enddate = (System.currentTimeMillis() - startTime);
			log.info(String.format(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算完毕,allDataSize.size = %1$s,cost: %2$s ms", "EcoEffectRangeSRMatch_6", "mmc-pdm-business", new Object[0]), allDataSize,enddate));
			log.info(String.format(ResManager.loadKDString("EcoEstimateSRBalance_BatchTask分布式计算完毕,allDataSize.size = %1$s,cost: %2$s ms", "EcoEffectRangeSRMatch_6", "mmc-pdm-business", new Object[0]), allDataSize,enddate));

			//全部任务完成，从缓存读取结果
			dataAmount = getIntegerCacheValue(getSRResultCacheString01());
			resultListSize = getIntegerCacheValue(getSRResultCacheString02());
			// dataAmount feeds the step log count, while resultListSize is the figure the message
			// reports.
			updateLogCount(stepIdx, dataAmount);

			//构建提示消息
			String resultStr = String.format(ResManager.loadKDString("供需匹配结果共%1$s条。", "EcoEffectRangeSRMatch_1", "mmc-pdm-business", new Object[0]), resultListSize);
			return resultStr;
		}
		else{
			//同步执行
			for (int i=0;i< size; i++) {
				Set<String> subKeySet = supAndReqKeyList.get(i);

				// Each call returns its counts in a map under dataAmount and resultListSize, and
				// these are summed across all sets.
				Map<String,Object> result = EffectRangeSRMatchExecImpl.getInstance().exec(env, null, null, null, subKeySet, false);
				int subDataAmount = (int)result.get("dataAmount");
				int subResultListSize = (int)result.get("resultListSize");
				dataAmount += subDataAmount;
				resultListSize += subResultListSize;
			}
			updateLogCount(stepIdx, dataAmount);

			//构建提示消息
			String resultStr = String.format(ResManager.loadKDString("供需匹配结果共%1$s条。", "EcoEffectRangeSRMatch_1", "mmc-pdm-business", new Object[0]), resultListSize);
			return resultStr;
		}




	}






}
