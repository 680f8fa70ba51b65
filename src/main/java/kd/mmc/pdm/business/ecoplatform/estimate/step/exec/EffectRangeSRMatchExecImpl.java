/*
 * Builds effect-range match results from cached JSON: for each key it reads the requirement and
 * supply lists, then groups each requirement under an entry id together with the supplies whose
 * data source fits it. For every group that has both requirements and supplies, one result header
 * is made from the first requirement and one entry line from each distinct supply. Header fields
 * named supply take values from the requirement object, and entry fields named require take values
 * from the supply object. The headers are saved in one transaction, and two counts are returned
 * and optionally added to shared cache counters.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围-供需配比计算器处理实现类
 *
 */
public class EffectRangeSRMatchExecImpl extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(EffectRangeSRMatchExecImpl.class);

	private static EffectRangeSRMatchExecImpl impl;

	/**
	 * Returns one shared instance, created on the first call and reused after that.
	 */
	public static EffectRangeSRMatchExecImpl getInstance() {
		if (impl == null) {
			impl = new EffectRangeSRMatchExecImpl();
		}
		return impl;
	}

	/**
	 * When env is given, the envCacheMap, runLog and planProgram arguments are replaced by values
	 * from env; otherwise the runLog argument drives init.
	 */
	public Map<String, Object> exec(ExecutionEnv env, DynamicObject planProgram, DynamicObject runLog,
			Map<String, String> envCacheMap, Set<String> supAndReqKeySet, boolean isCache) {
		List<DynamicObject> resultList = new ArrayList<>(supAndReqKeySet.size());

		if (env != null) {
			init(env);
			envCacheMap = env.getParams();
			runLog = env.getRunLog();
			planProgram = getPlanProgram(env);
		} else {
			init(runLog);
		}

		// Counts each requirement and each requirement–supply pair visited; for example, 2
		// requirements and 3 supplies in one group give 2 + 6 = 8.
		int dataAmount = 0;
		// One header is kept per entry id, and one entry line per entry id plus supply key, so
		// repeats across requirements of a group add no lines.
		Map<Long, DynamicObject> resultMap = new HashMap<>(16);
		Map<String, DynamicObject> resultEntryMap = new HashMap<>(16);

		Map<String, String> redisMap = loadRedisCacheData(supAndReqKeySet);
		log.info("EffectRangeSRMatchExecImpl-supAndReqKeySet.size = " + supAndReqKeySet.size());
		Map<Long, JSONArray> supplyMap = new HashMap<>(64);
		Map<Long, JSONArray> requireMap = new HashMap<>(64);
		// Both maps are filled here, keyed by the id from getRequireKeyId, so a supply list lines
		// up with the requirements of the same group.
		initGroupByEcoBomEntry(supAndReqKeySet, redisMap, supplyMap, requireMap);

		for (Map.Entry<Long, JSONArray> reqs : requireMap.entrySet()) {
			Long ecoBomEntryId = reqs.getKey();
			JSONArray requireArray = reqs.getValue();
			if (requireArray == null || requireArray.isEmpty()) {
				continue;
			}
			// A group with requirements but no matching supplies yields no header at all.
			JSONArray supplyArray = supplyMap.get(ecoBomEntryId);
			if (supplyArray == null || supplyArray.isEmpty()) {
				continue;
			}
			int supSize = supplyArray.size();
			int reqSize = requireArray.size();
			// Sorting happens before entry lines are added, so each line's sortseq follows
			// billdate order.
			if (supSize > 1) {
				// 供应按单据日期(billdate)升序排序，空日期在前
				supplyArray.sort(Comparator.comparing(obj -> ((JSONObject)obj).getDate("billdate"), Comparator.nullsFirst(Comparator.naturalOrder())));
			}
			for (int i = 0; i < reqSize; i ++) {
				dataAmount ++;
				JSONObject reqObject = requireArray.getJSONObject(i);
				Long materialId = reqObject.getLong("material");
				// Header values come from the first requirement of the group; later requirements
				// in the same group only pass their material to genMulMaterialValue.
				DynamicObject result = resultMap.get(ecoBomEntryId);
				if (result == null) {
					result = addResultHeadData(resultList, reqObject, runLog, planProgram);
					resultMap.put(ecoBomEntryId, result);
				}
				genMulMaterialValue(materialId, result);
				for (int j = 0; j < supSize; j ++) {
					dataAmount++;
					JSONObject supObject = supplyArray.getJSONObject(j);
					Long billEntryId = supObject.getLong("billentryid");
					String billEntryIds = "";
					// Without an entry id the key becomes billid_material_flexprops, e.g. billid
					// 100, material 5, flexprops 7 give "100_5_7", so lines of one bill with
					// different materials stay apart.
					if(PlatformUtils.isNullLong(billEntryId)){// 使用单据ID代替
						billEntryId = supObject.getLong("billid");
						//出现单据相同明细物料不同的情况，将billid + 物料 + 辅助属性
						billEntryIds = String.valueOf(billEntryId)+"_"+String.valueOf(supObject.getLong("material")+"_"+String.valueOf(supObject.getLong("materialflexprops")));
					}else{
						billEntryIds =  String.valueOf(billEntryId);
					}
					// With 2 requirements and 3 supplies in a group, this key lets only 3 entry
					// lines be created, while dataAmount still reaches 8.
					String entryDyKeyString = PlatformUtils.getUnionString(ecoBomEntryId, (billEntryIds));
					DynamicObject entry = resultEntryMap.get(entryDyKeyString);
					if (entry == null) {
						entry = addResultEntryData(result, supObject, runLog);
						resultEntryMap.put(entryDyKeyString, entry);
					}
				}
			}
		}
		
		log.info("EffectRangeSRMatchExecImpl-resultList.size = " + resultList.size());
		// 保存结果
        TXHandle required = TX.required();
        try {
        	saveResult(resultList);
        } catch (Exception e) {
        	required.markRollback();
            throw e;
        } finally {
           required.close();
        }
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        returnMap.put("dataAmount", dataAmount);
        returnMap.put("resultListSize", resultList.size());
        
        // The pair count and header count are added under lock to two shared cache values, with
        // the configured expiry.
        if (isCache) {
			int redisTimeLong = getRedisTimeLong();
	        String sr01 = getSRResultCacheString01();
	        String sr02 = getSRResultCacheString02();
	        getAndSetAddCacheValueLock(envCacheMap, sr01, dataAmount, redisTimeLong);
	        getAndSetAddCacheValueLock(envCacheMap, sr02, resultList.size(), redisTimeLong);
        }

		return returnMap;
	}

	/**
	 * load保存的所有供需信息
	 * 
	 * @param supAndReqKeySet 供源需索引key
	 */
	public Map<String, String> loadRedisCacheData(Set<String> supAndReqKeySet) {
		// A null or empty key set gives an empty map, so nothing is grouped later.
		if (supAndReqKeySet == null || supAndReqKeySet.isEmpty()) {
			return new HashMap<String, String>(16);
		}
		// Both the supply and the requirement value are stored for each key, under the same
		// derived cache strings that initGroupByEcoBomEntry uses to look them up.
		Map<String, String> dataMap = new HashMap<String, String>(supAndReqKeySet.size());
		for (String cacheKeyString : supAndReqKeySet) {
			String supplyKeys = getSupplyCacheString(cacheKeyString);
			String requireKeys = getRequireCacheString(cacheKeyString);
			String supplys = getCacheValue(supplyKeys);
			String requires = getCacheValue(requireKeys);
			dataMap.put(supplyKeys, supplys);
			dataMap.put(requireKeys, requires);
		}
		return dataMap;
	}
	
	/**
	 * Groups the cached data: each requirement is appended to its entry-id bucket, and every
	 * supply that passes isDataSourceMatch for that requirement is appended to the same id's
	 * supply bucket. When several requirements share an id, matching supplies are appended once
	 * per requirement, so a bucket can hold repeats; exec collapses these through its entry key
	 * map.
	 */
	public void initGroupByEcoBomEntry(Set<String> supAndReqKeySet, Map<String, String> redisMap,
			Map<Long, JSONArray> supplyMap, Map<Long, JSONArray> requireMap) {
		for (String cacheKeyString:supAndReqKeySet) {
			String requires = redisMap.get(getRequireCacheString(cacheKeyString));
			// Keys without requirements are skipped, so their supplies are never grouped.
			if (StringUtils.isEmpty(requires)) {
				continue;
			}
			JSONArray requireArray = JSONObject.parseArray(requires);
			if (requireArray == null || requireArray.isEmpty()) {
				continue;
			}
			String supplys = redisMap.get(getSupplyCacheString(cacheKeyString));
			// A missing supply value is treated as an empty list, so the requirement is still
			// bucketed with an empty supply array.
			JSONArray supplyArray = new JSONArray();
			if (!StringUtils.isEmpty(supplys)) {
				supplyArray = JSONObject.parseArray(supplys);
			}
			int reqSize = requireArray.size();
			int supSize = supplyArray.size();

			for (int i = 0; i < reqSize; i++) {
				JSONObject reqObject = requireArray.getJSONObject(i);
				Long ecoBomEntryId = getRequireKeyId(reqObject);
				JSONArray newRequireArray = requireMap.get(ecoBomEntryId);
				if (newRequireArray == null) {
					newRequireArray = new JSONArray();
				}
				newRequireArray.add(reqObject);
				requireMap.put(ecoBomEntryId, newRequireArray);
				
				JSONArray newSupplyArray = supplyMap.get(ecoBomEntryId);
				if (newSupplyArray == null) {
					newSupplyArray = new JSONArray();
				}
				for (int j = 0; j < supSize; j ++) {
					JSONObject supObject = supplyArray.getJSONObject(j);
					if (isDataSourceMatch(reqObject, supObject)) {
						newSupplyArray.add(supObject);
					}
				}
				supplyMap.put(ecoBomEntryId, newSupplyArray);
			}
		}
	}
	
	/**
	 * A requirement without a data source, or a supply without a source list, matches anything.
	 * Otherwise the requirement's data source must be one of the ids in the supply's list.
	 */
	private boolean isDataSourceMatch(JSONObject reqObject, JSONObject supObject) {
		Long reqDsId = reqObject.getLong("srcdatasource");
		if (PlatformUtils.isNullLong(reqDsId)) {
			return Boolean.TRUE;
		}
		String srcReqDsIds = supObject.getString("srcdatasourceids");
		if (PlatformUtils.isNullString(srcReqDsIds)) {
			return Boolean.TRUE;
		}
		
		if (PlatformUtils.ParseStringToLongSet(srcReqDsIds).contains(reqDsId)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Fallback order is ecobomentryid, then billentryid, then billid; if all three are reported
	 * null, the billid value is returned as it is.
	 */
	private Long getRequireKeyId(JSONObject reqObject) {
		Long ecoBomEntryId = reqObject.getLong("ecobomentryid");
		if (PlatformUtils.isNullLong(ecoBomEntryId)) {
			ecoBomEntryId = reqObject.getLong("billentryid");
		}
		if (PlatformUtils.isNullLong(ecoBomEntryId)) {
			ecoBomEntryId = reqObject.getLong("billid");
		}
		return ecoBomEntryId;
	}

	/**
	 * 新增相关请求表头值
	 * 
	 * @param resultList 结果集合
	 * @param reqObject 库存-相关请求
	 * @param runLog 执行记录对象
	 * @param planProgram 计划程序对象
	 */
	public DynamicObject addResultHeadData(List<DynamicObject> resultList, JSONObject reqObject, DynamicObject runLog, DynamicObject planProgram) {
		// Each header belongs to the run log through billno and ecocallog; useqty starts at zero.
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_result");
		result.set("org", runLog.getDynamicObject("createorg"));
		result.set("billno", runLog.getString("number"));// 分组使用 执行记录编号
		result.set("billstatus", "A");
		result.set("planprogram", planProgram);
		result.set("material", reqObject.getLong("material"));
		result.set("featuretype", reqObject.getLong("featuretype"));
		result.set("baseunit", reqObject.getLong("baseunit"));
		result.set("materialattr", reqObject.getString("materialattr"));
		result.set("supplyorg", reqObject.getLong("productionorgunit"));
		result.set("supplybilltype", reqObject.getLong("billtype"));
		result.set("supplyqty", reqObject.getBigDecimal("demandqty"));
		result.set("supplydate", reqObject.getDate("billdate"));
		result.set("supplybillid", reqObject.getLong("billid"));
		result.set("supplybillno", reqObject.getString("billnumber"));
		result.set("supplyentryid", reqObject.getLong("billentryid"));
		// 需求
		result.set("ecobomentryid", reqObject.getLong("ecobomentryid"));
		result.set("ecobomid", reqObject.getLong("ecobomid"));
		result.set("supplyseq", reqObject.getInteger("billentryseq"));
		result.set("supplyauxproperty", reqObject.getLong("materialflexprops"));
		result.set("version", reqObject.getLong("bomreversion"));
		result.set("ecotype", reqObject.getLong("ecotypeid"));
		result.set("bomnumber", reqObject.getString("bomnumber"));
		result.set("bomentryid", reqObject.getLong("bomentryid"));
		result.set("entrymode", reqObject.getString("entrymode"));
		result.set("useqty", BigDecimal.ZERO);
		result.set("exceptiontype", reqObject.getString("exceptiontype"));
		result.set("exceptioninfo", reqObject.getString("exceptioninfo"));
		
		result.set("ecocallog", runLog);
		result.set("entryvaliddate", reqObject.getDate("entryvaliddate"));
		result.set("entryinvaliddate", reqObject.getDate("entryinvaliddate"));
		result.set("creator", RequestContext.get().getCurrUserId());
		
		result.set("srcdatasource", reqObject.getLong("srcdatasource")); // 数据来源
		// getdatatype defaults to "A" when the requirement leaves it empty.
		result.set("getdatatype", StringUtils.isEmpty(reqObject.getString("getdatatype")) ? "A":reqObject.getString("getdatatype"));// 获取数据类型
		// Adding the header to resultList is what makes exec save it.
		resultList.add(result);
		return result;
	}

	/**
	 * 新增结果集选单体值
	 * 
	 * @param head 表头对象
	 * @param supObject 库存对象
	 * @param runLog 执行记录对象
	 */
	public DynamicObject addResultEntryData(DynamicObject head, JSONObject supObject, DynamicObject runLog) {
		// Adds one line to the header's entryentity collection, filled from the supply object.
		DynamicObjectCollection coll = head
				.getDynamicObjectCollection("entryentity");
		DynamicObject entry = coll.addNew();
		entry.set("requirebillno", supObject.getString("billnumber"));
		entry.set("requirebillid", supObject.getLong("billid"));
		entry.set("requirebillentryid", supObject.getLong("billentryid"));
		entry.set("requirebillentryseq", supObject.getInteger("billentryseq"));
		entry.set("requireqty", supObject.getBigDecimal("qty"));

		entry.set("requiredate", supObject.getDate("billdate"));
		entry.set("requirebilltype", supObject.getLong("billtype"));
		entry.set("requirebilltypename", getBillTypeName(supObject.getLong("billtype")));
		entry.set("requirematerial", supObject.getLong("material"));
		// All four key flags start as false for a new line.
		entry.set("requirekey", Boolean.FALSE);
		entry.set("requiregroupkey", Boolean.FALSE);
		entry.set("requirerefkey", Boolean.FALSE);
		entry.set("afterestimatekey", Boolean.FALSE);
		// 使用类型
		entry.set("usetype", "B");

		// sortseq is the collection size after addNew, so lines are numbered from 1 in the order
		// they were added.
		entry.set("sortseq", coll.size());
		entry.set("requirebaseunit", supObject.getLong("baseunit"));

		entry.set("warehouse", supObject.getLong("stock"));
		entry.set("location", supObject.getLong("stockindex"));
		entry.set("invstatus", supObject.getLong("stockstatus"));
		entry.set("invtype", supObject.getLong("stocktype"));
		entry.set("configurecode", supObject.getLong("configuredcode"));
		entry.set("project", supObject.getLong("projectnumber"));
		entry.set("tracknumber", supObject.getLong("tracknumber"));
		
		// 需求单据相关
		entry.set("requirebillstatus", supObject.getString("billstatusfield"));

		return entry;
	}

}
