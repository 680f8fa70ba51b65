/*
 * Dispatches one step of the ECO estimate to its exec implementation, choosing the step by the
 * "taskname" parameter. The platform scheduler can call it as a broadcast task, which first writes
 * this node's shard index and total into the parameters. It can also be run directly with a
 * parameter map. Each branch reads its inputs from the loosely typed map through the private
 * getters, which substitute empty collections or null for absent keys. It then logs the batch and
 * calls the step's singleton with a null environment and isCache set to true.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectOrderExecImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeGetSupplyDataImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.EffectRangeSRMatchExecImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.GetRequireDataExecImpl;
import kd.mmc.pdm.business.ecoplatform.estimate.step.exec.SRBalanceExecImpl;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 *
 * 批量计算需求、供应、冲减关系
 * 
 *
 */
public class EstimateBatchTask extends AbstractTask implements BroadcastTask {

	/**
	 * 日志
	 */
	protected final static Log log = LogFactory.getLog(EstimateBatchTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO)
			throws KDException {

		int index = broadcastVO.getIndex();
		int total = broadcastVO.getTotal();
		// A node count of zero or less from the broadcast is stored as 1, so total 0 becomes 1.
		total = Math.max(total, 1);
		// 任务额外参数中增加通过BroadcastVO获取需要的节点参数信息
		params.put("total", total);
		// The caller's map is changed in place, so these two entries stay visible to whoever holds
		// it after the call.
		params.put("index", index);

		// 执行
		execute(requestContext, params);
	}

	/**
	 * The branches form one else-if chain, so at most one step runs, and a taskname matching none
	 * of the five names does nothing. Every check calls toString on "taskname", so the map must
	 * contain it or a NullPointerException is thrown.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

		// 计算需求
		if (this.isEstimateGetRequireData(paramMap)) {

			// The id set may come as a Set or as a string that getLongSet parses; an absent key
			// yields an empty set.
			Set<Long> materialIdSet = this.getLongSet(paramMap, "materialidset");

			Set<String> supAndReqKeySet = this.getStringSet(paramMap, "supAndReqKeySet");

			DynamicObject planProgram = this.getDynamicObject(paramMap, "planProgram");
			DynamicObject runLog = this.getDynamicObject(paramMap, "runLog");

			Date minSupplyDate = this.getMinSupplyDate(paramMap);

			List<Long> modelIds = this.getModelIds(paramMap);

			Map<String, String> envCacheMap = this.getEnvCacheMap(paramMap);

			// The batch value is only logged, but it must be present because toString is called on
			// it directly.
			String executeBatch = paramMap.get("batch").toString();

			log.info("EstimateBatchTask-executeBatch=" + executeBatch + ",materialIdSet="
					+ materialIdSet.toString());

			// Unlike the effect-range supply branch, this one also passes minSupplyDate, which is
			// null when the key is absent.
			GetRequireDataExecImpl.getInstance().exec(null, planProgram, runLog, envCacheMap, supAndReqKeySet,
					materialIdSet, minSupplyDate, modelIds, true);

		}

		// 供应冲减
		else if (this.isEstimateSRBalance(paramMap)) {

			Map<String, String> envCacheMap = this.getEnvCacheMap(paramMap);

			// The balance branches read their key set from "subKeySet", not from "supAndReqKeySet"
			// as the data-gathering branches do, so the caller must fill the key that matches the
			// task name.
			Set<String> supAndReqKeySet = this.getStringSet(paramMap, "subKeySet");

			DynamicObject planProgram = this.getDynamicObject(paramMap, "planProgram");
			DynamicObject runLog = this.getDynamicObject(paramMap, "runLog");

			String executeBatch = paramMap.get("batch").toString();

			log.info("EstimateBatchTask-executeBatch=" + executeBatch + ",supAndReqKeySet="
					+ supAndReqKeySet.toString());

			SRBalanceExecImpl.getInstance().exec(null, planProgram, runLog, envCacheMap, supAndReqKeySet, true);
		}

		// 影响单据设置
		else if (this.isEstimateEffectOrder(paramMap)) {

			// Only this branch reads a list rather than a set, and it needs no planProgram.
			List<Long> ecoBomEntryIdList = this.getLongList(paramMap, "ecoBomEntryIdList");
			DynamicObject runLog = this.getDynamicObject(paramMap, "runLog");

			Map<String, String> envCacheMap = this.getEnvCacheMap(paramMap);

			String executeBatch = paramMap.get("batch").toString();

			log.info("EstimateBatchTask-executeBatch=" + executeBatch + ",ecoBomEntryIdList="
					+ ecoBomEntryIdList.toString());

			// In EffectOrderExecImpl a null environment selects init(runLog) and keeps this
			// envCacheMap, so the cache counters go to the map taken from the parameters.
			EffectOrderExecImpl.getInstance().exec(null,runLog , envCacheMap, ecoBomEntryIdList, true);
		}
		
		// 计算影响物料供应
		else if (this.isEffectRangeGetSupplyData(paramMap)) {

			Set<Long> materialIdSet = this.getLongSet(paramMap, "materialidset");

			Set<String> supAndReqKeySet = this.getStringSet(paramMap, "supAndReqKeySet");

			DynamicObject planProgram = this.getDynamicObject(paramMap, "planProgram");
			DynamicObject runLog = this.getDynamicObject(paramMap, "runLog");


			List<Long> modelIds = this.getModelIds(paramMap);

			Map<String, String> envCacheMap = this.getEnvCacheMap(paramMap);

			String executeBatch = paramMap.get("batch").toString();

			log.info("EstimateBatchTask-executeBatch=" + executeBatch + ",materialIdSet="
					+ materialIdSet.toString());

			// Same inputs as the require-data branch except minSupplyDate; this step derives its
			// own date window from planProgram.
			EffectRangeGetSupplyDataImpl.getInstance().exec(null, planProgram, runLog, envCacheMap, supAndReqKeySet,
					materialIdSet, modelIds, true);

		}

		// 影响供应冲减
		else if (this.isEffectRangeSRMatch(paramMap)) {

			Map<String, String> envCacheMap = this.getEnvCacheMap(paramMap);

			Set<String> supAndReqKeySet = this.getStringSet(paramMap, "subKeySet");

			DynamicObject planProgram = this.getDynamicObject(paramMap, "planProgram");
			DynamicObject runLog = this.getDynamicObject(paramMap, "runLog");

			String executeBatch = paramMap.get("batch").toString();

			log.info("EstimateBatchTask-executeBatch=" + executeBatch + ",supAndReqKeySet="
					+ supAndReqKeySet.toString());

			EffectRangeSRMatchExecImpl.getInstance().exec(null, planProgram, runLog, envCacheMap, supAndReqKeySet,true);
		}

	}

	/**
	 * Each is* check compares the exact, case-sensitive taskname string, so only one of the five
	 * can match a given map.
	 */
	public boolean isEstimateGetRequireData(Map<String, Object> paramMap) throws KDException {

		String taskName = paramMap.get("taskname").toString();
		if ("Estimate_GetRequireData".equals(taskName)) {
			return true;
		}
		return false;
	}
	
	public boolean isEstimateSRBalance(Map<String, Object> paramMap) throws KDException {

		String taskName = paramMap.get("taskname").toString();
		if ("Estimate_SRBalance".equals(taskName)) {
			return true;
		}
		return false;
	}
	
	public boolean isEstimateEffectOrder(Map<String, Object> paramMap) throws KDException {

		String taskName = paramMap.get("taskname").toString();
		if ("Estimate_EffectOrder".equals(taskName)) {
			return true;
		}
		return false;
	}
	
	public boolean isEffectRangeGetSupplyData(Map<String, Object> paramMap) throws KDException {

		String taskName = paramMap.get("taskname").toString();
		if ("EffectRange_GetSupplyData".equals(taskName)) {
			return true;
		}
		return false;
	}
	
	public boolean isEffectRangeSRMatch(Map<String, Object> paramMap) throws KDException {

		String taskName = paramMap.get("taskname").toString();
		if ("EffectRange_SRMatch".equals(taskName)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Resolution order: an absent key gives a fresh empty HashSet, any Set is returned as the same
	 * instance with its element type unchecked, and anything else is turned into a string and
	 * parsed by PlatformUtils.
	 */
	private Set<Long> getLongSet(Map<String, Object> paramMap, String paramName) throws KDException {
		Object obj = paramMap.get(paramName);
		if (obj == null) {
			return new HashSet<Long>(16);
		}
		if (obj instanceof Set) {
			return (Set) obj;
		}
		if (obj instanceof HashSet) {
			return (HashSet) obj;
		}
		return PlatformUtils.ParseStringToLongSet(obj.toString());
	}
	
	/**
	 * Same resolution as getLongSet, but it yields a List and parses with ParseStringToLongList.
	 */
	private List<Long> getLongList(Map<String, Object> paramMap, String paramName) throws KDException {
		Object obj = paramMap.get(paramName);
		if (obj == null) {
			return new ArrayList<Long>(16);
		}
		if (obj instanceof List) {
			return (List) obj;
		}
		if (obj instanceof ArrayList) {
			return (ArrayList) obj;
		}
		return PlatformUtils.ParseStringToLongList(obj.toString());
	}
	
	/**
	 * A passed-through Set is the map's own instance, so the caller and the step share it.
	 */
	private Set<String> getStringSet(Map<String, Object> paramMap, String paramName) throws KDException {
		Object obj = paramMap.get(paramName);
		if (obj == null) {
			return new HashSet<String>(16);
		}
		if (obj instanceof Set) {
			return (Set) obj;
		}
		if (obj instanceof HashSet) {
			return (HashSet) obj;
		}
		return PlatformUtils.ParseStringToSet(obj.toString());
	}

	private DynamicObject getDynamicObject(Map<String, Object> paramMap, String paramName) throws KDException {
		// A present value that is not a DynamicObject raises ClassCastException; an absent key
		// gives null, which the step receives as is.
		return (paramMap.get(paramName) == null) ? null : (DynamicObject) paramMap.get(paramName);
	}

	private Date getMinSupplyDate(Map<String, Object> paramMap) throws KDException {
		// An absent minSupplyDate gives null, and a value of another type raises
		// ClassCastException.
		return (paramMap.get("minSupplyDate") == null) ? null : (Date) paramMap.get("minSupplyDate");
	}

	private List<Long> getModelIds(Map<String, Object> paramMap) throws KDException {
		// Absent modelIds becomes an empty list, so the effect-range supply step then queries no
		// models.
		return (paramMap.get("modelIds") == null) ? new ArrayList<Long>(16) : (List) paramMap.get("modelIds");
	}

	private Map<String, String> getEnvCacheMap(Map<String, Object> paramMap) throws KDException {
		// The cast is to HashMap, so an envCacheMap stored as another Map type raises
		// ClassCastException. An absent entry gives a new empty map, and writes to it are not
		// visible through the parameters.
		return (paramMap.get("envCacheMap") == null) ? new HashMap<String, String>(16)
				: (HashMap) paramMap.get("envCacheMap");
	}

}
