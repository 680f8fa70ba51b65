/*
 * Fetches requirement rows for each data model and writes them to the cache, where
 * loadRedisCacheData reads them back through getRequireCacheString. Rows are limited to the plan
 * program's organisations and the given materials; for two manufacturing stock entities they are
 * also limited by demand date. Rows whose key is outside supAndReqKeySet are dropped. Kept rows
 * become JSON objects, which may be merged, and are listed per key. The returned count, also
 * optionally added to a shared counter, counts every kept row, merged or not.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围-相关需求明细计算器处理实现类
 *
 */
public class GetRequireDataExecImpl extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(GetRequireDataExecImpl.class);

	private static GetRequireDataExecImpl impl;

	public static GetRequireDataExecImpl getInstance() {
		if (impl == null) {
			impl = new GetRequireDataExecImpl();
		}
		return impl;
	}
	
	public int exec(ExecutionEnv env, DynamicObject planProgram, DynamicObject runLog, 
			Map<String, String> envCacheMap, Set<String> supAndReqKeySet, 
			Set<Long> materialIdSet, Date minSupplyDate, List<Long> modelIds, boolean isCache) {
		// DataSet需求取数
		if (env != null) {
			init(env);
			envCacheMap = env.getParams();
		} else {
			init(runLog);
		}
		// 获取计划跨度
		int planOutLookDay = getPlanOutLook(planProgram);
		// 需求延迟期
		int supplyDelayPeriod = getRequireDelayPeriod(planProgram);
		// 需求组织
		Set<Long> demandOrgs = getSupplyOrgs(planProgram);

		// The window runs from now minus the delay period to now plus the plan horizon; for
		// example, delay 5 and horizon 30 cover 5 days back to 30 days ahead.
		Date currentDate = new Date();
		Date toDate = PlatformUtils.addDay(currentDate, planOutLookDay);
		Date fromDate = PlatformUtils.addDay(currentDate, 0 - supplyDelayPeriod);
		Date toMinDate = getDate(fromDate, true);
		Date toMaxDate = getDate(toDate, false);

		// minSupplyDate can only raise the lower bound, never lower it.
		if (minSupplyDate != null && minSupplyDate.after(toMinDate)) {
			toMinDate = minSupplyDate;
		}

		boolean isMerge = isMergeRquireData();
		int dataAmount = 0;
		String[] keyFieldNames = getRequireCacheRedisKeyField(planProgram);
		int redisTimeLong = getRedisTimeLong();
		// Holds one JSONArray per cache key across all models, so rows of different models with
		// the same key share a list.
		JSONObject reqObject = new JSONObject();
		Map<Long, String> srcEntityNameMap = getSrcEntityName(modelIds);
		Map<Long, String> srcOrgFieldMap = getReqOrgSrcFieldMap(modelIds);
		Map<String, JSONObject> mergeMap = new HashMap<>(128);
		for (Long modelId : modelIds) {
			String srcEntityName = srcEntityNameMap.get(modelId);
			DataSet dsItem = null;
			QFilter filter = null;
			// 获取模型的组织字段
			String orgFieldNumber = srcOrgFieldMap.get(modelId);
			// A model without an organisation field is skipped, because the org filter cannot be
			// built.
			if(StringUtils.isEmpty(orgFieldNumber)) {
				log.info("------------EcoEstimateGetRequireData------dsItem is null -------modelId=" + modelId + ",orgFieldNumber is null ,continue ");
				continue;
			}
			
			QFilter orgQFilter = new QFilter(orgFieldNumber, "in", demandOrgs);
			// pom_mftstock,om_mftstock按需求日期过滤（超期部分由参数outofdate控制）
			if ("pom_mftstock".equalsIgnoreCase(srcEntityName) || "om_mftstock".equalsIgnoreCase(srcEntityName)) {
				// With outofdate set to "1", overdue demand is kept and only minSupplyDate, when
				// given, bounds the dates from below.
				if (!"1".equals(planProgram.getString("outofdate"))) {
					// 查询延迟期起至计划跨度止的需求单据
					filter = new QFilter("stockentry.demanddate", ">=", toMinDate);
					filter.and(new QFilter("stockentry.demanddate", "<=", toMaxDate));
						dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, filter.and(orgQFilter));
				}else {
					if (minSupplyDate != null) {
						// 查询不早于最小供应日期的需求
						filter = new QFilter("stockentry.demanddate", ">=", minSupplyDate);
						dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, filter.and(orgQFilter));
					} else {
						dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, orgQFilter);
					}
				}
			} else {
				dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, orgQFilter);
			}
			
			if(dsItem == null) {
				log.info("------------EcoEstimateGetRequireData------dsItem is null -------modelId=" + modelId
						+ ",srcEntityName=" + srcEntityName
						+ ",materialIdSet=" + materialIdSet.toString());
				if(filter != null) {
					log.info("------------EcoEstimateGetRequireData------dsItem is null -------filter=" + filter);
				}
				log.info("------------EcoEstimateGetRequireData------dsItem is null -------orgQFilter=" + orgQFilter);
				continue;
			}

			dsItem = formatEntryEntity(dsItem);
			RowMeta rowMeta = dsItem.getRowMeta();
			String[] fieldNames = rowMeta.getFieldNames();
			while (dsItem.hasNext()) {
				Row row = dsItem.next();
				// Rows whose key is not in supAndReqKeySet are neither cached nor counted.
				String cacheKeyString = getRowKeyString(row, keyFieldNames, null);
				if(!supAndReqKeySet.contains(cacheKeyString)) {
					continue;
				}
				JSONObject dataObject = new JSONObject();
				for (int keySize = 0; keySize < fieldNames.length; keySize ++) {
					String fieldName = fieldNames[keySize];
					Object value = row.get(fieldName);
					dataObject.put(fieldName, value);
				}
				dataObject.put("thisusedqty", BigDecimal.ZERO);
				if (isMerge) {
					// The merge key is the cache key, billid and billdate millis, e.g.
					// "K_100_86400000"; every row needs billdate, and merged rows need demandqty
					// and recqty.
					String mergeKeys = cacheKeyString + "_" + dataObject.getLongValue("billid") + "_"
							+ dataObject.getDate("billdate").getTime();
					JSONObject oldJson = mergeMap.get(mergeKeys);
					if (oldJson != null) {
						BigDecimal oldQty = oldJson.getBigDecimal("demandqty");
						BigDecimal oldRecQty = oldJson.getBigDecimal("recqty");
						BigDecimal newQty = dataObject.getBigDecimal("demandqty");
						BigDecimal newRecQty = dataObject.getBigDecimal("recqty");
						// The first row is already in its list, so summing into it updates the
						// cached list; the merged row is counted but not added.
						oldJson.put("demandqty", oldQty.add(newQty));
						oldJson.put("recqty", oldRecQty.add(newRecQty));
						dataAmount++;
						continue;
					} else {
						mergeMap.put(mergeKeys, dataObject);
					}
				}
				JSONArray list = reqObject.getJSONArray(cacheKeyString);
				if (list == null) {
					list = new JSONArray(64);
				}
				list.add(dataObject);
				reqObject.put(cacheKeyString, list);

				dataAmount ++;
			}
			dsItem.close();
		}
		// Keys with no rows write no cache value, so the matching step skips them.
		for (String cacheKeyString : supAndReqKeySet) {
			JSONArray list = reqObject.getJSONArray(cacheKeyString);
			if (list != null && !list.isEmpty()) {
				setCacheValue(envCacheMap, getRequireCacheString(cacheKeyString), list.toJSONString(), redisTimeLong);
			}
		}
		// Adds the raw row count, merged rows included, to the shared requirement counter.
		if (isCache) {
			// 相关请求原始数量
			String requireDataAmountCacheStr = getRequireDataAmountCacheString();
			getAndSetAddCacheValueLock(envCacheMap, requireDataAmountCacheStr, dataAmount, redisTimeLong);
		}

		return dataAmount;
	}




}
