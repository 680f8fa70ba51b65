/*
 * Loads an enabled, audited BOM expand configuration and flattens it into one map. Keys "A", "B"
 * and "C" are purpose codes, each holding a TreeMap from priority to BOM type id. The header
 * fields go under "auxbomtype", "id", "verconfig", "wbsrule" and "replacenorule", each as a single
 * entry at key 1. The other static methods read that map to filter candidate BOM rows, given
 * either as List<Map> rows whose field names may carry a suffix `no` or as DynamicObject arrays.
 * They filter by the highest-priority BOM type present, by WBS and by replacement number, where
 * rule "A" means exact match and other rules fall back to rows whose value is zero.
 * backFilterByExpandConfig chains these steps over a DataSet and returns a new DataSet with the
 * same row meta.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

public class BOMExpandConfigBusiness {

	private static final Log logger = LogFactory.getLog(BOMExpandConfigBusiness.class);
	
	// 默认配置id
	public static final Long DEF_EXPANDCONFIGID = 1637711947497568256L; 
	
	/**
	 * 获取BOM展开配置
	 * 
	 * @param expandConfigId 
	 * @return Map<String, TreeMap<Integer,Object>> map[purpose] -> map[priority] -> bomtype
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfig(long expandConfigId){
		// Every value in the result is a TreeMap, including the scalar header fields, so one map
		// type carries both the priority lists and the settings.
		Map<String, TreeMap<Integer, Object>> retMap = new HashMap<String, TreeMap<Integer,Object>>(64);
		QFilter filter = new QFilter("id", "=", expandConfigId);
		QFilter enable = new QFilter("enable", "=", "1"); // 1为启用 0为停用
		QFilter status = new QFilter("status", "=", "C"); //status:A-创建 B-审核中  C-已审核	Z-暂存
		// The query joins the header with its entry lines, so it returns one row per entry line;
		// header columns repeat on every row, and entry columns are aliased to purpose, bomtype
		// and priority.
		String fields = "id,auxbomtype,verconfig,wbsrule,replacenorule,entryentity.purpose purpose,entryentity.bomtype bomtype,"
				+ "entryentity.priority priority";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(BOMExpandConfigBusiness.class.getSimpleName(),
				"mpdm_bomexpandconfig", fields, new QFilter[] { filter ,enable, status},null)) {
			// Header values end up as those of the last row read. When nothing matches (unknown
			// id, disabled or not audited), they stay 0 and "", and the fixed keys are still
			// written, so the returned map is never empty.
			long auxBomType = 0;
			long bomExpandId = 0;
			String verconfig = "";
			String wbsrule = "";
			String replacenorule = "";
            while (dataSet.hasNext()) {
            	Row row = dataSet.next();
            	String purpose = row.getString("purpose"); // A->常规 ； B->无料号未配置 ； C->无料号已配置
            	verconfig = row.getString("verconfig"); //当版本号不同时处理方式
            	wbsrule = row.getString("wbsrule"); //分配处理方式
            	replacenorule = row.getString("replacenorule");
				long bomtype = row.getLong("bomtype");
            	bomExpandId = row.getLong("id");
            	auxBomType = row.getLong("auxbomtype");
            	// The TreeMap orders entries by ascending priority number, so later loops over
            	// entrySet() try the smallest priority number first.
            	Integer priority = row.getInteger("priority");
            	TreeMap<Integer, Object> treeMap = retMap.get(purpose);
            	if(treeMap == null) { treeMap = new TreeMap<Integer, Object>(); }
            	// The first row seen for a given purpose and priority wins, and later duplicates
            	// are ignored. Example: rows (A,1,t1), (A,1,t2), (A,2,t3) give A -> {1:t1, 2:t3}.
            	if(!treeMap.containsKey(priority)) {
            		treeMap.put(priority, bomtype);
            	}
            	retMap.put(purpose, treeMap);
			}
			TreeMap<Integer, Object> tmpMap = new TreeMap<Integer, Object>();
			tmpMap.put(1, auxBomType);
			retMap.put("auxbomtype", tmpMap);
			
			TreeMap<Integer, Object> idMap = new TreeMap<Integer, Object>();
			idMap.put(1, bomExpandId);
			retMap.put("id", idMap);
			
			TreeMap<Integer, Object> verMap = new TreeMap<Integer, Object>();
			verMap.put(1, verconfig);
			retMap.put("verconfig", verMap);
			
			TreeMap<Integer, Object> wbsMap = new TreeMap<Integer, Object>();
			wbsMap.put(1, wbsrule);
			retMap.put("wbsrule", wbsMap);
			
			TreeMap<Integer, Object> repMap = new TreeMap<Integer, Object>();
			repMap.put(1, replacenorule);
			retMap.put("replacenorule", repMap);
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged; try-with-resources has already
			// closed the DataSet by the time the catch block runs.
			logger.info(e.toString());
			throw e;
		}
		return retMap;
	}
	
	/**
	 * 通过配置方案获取展开配置
	 * @param configPlanId
	 * @return
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByConfigPlan(long configPlanId){
		// Resolves the expand configuration linked to a product configuration plan, using the same
		// enabled and audited filters, and then delegates to getBomExpandConfig.
		QFilter filter = new QFilter("id", "=", configPlanId);
		QFilter enable = new QFilter("enable", "=", "1"); // 1为启用 0为停用
		QFilter status = new QFilter("status", "=", "C"); //status:A-创建 B-审核中  C-已审核	Z-暂存
		String fields = "id,bomexpandconfig";
		long expandConfigId = 0L;
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(BOMExpandConfigBusiness.class.getSimpleName(),
				"pdm_proconfigscheme", fields,	new QFilter[] { filter ,enable, status},null)) {
			while (dataSet.hasNext()) {
            	Row row = dataSet.next();
            	// Takes the first non-zero linked configuration id and stops reading; rows with 0
            	// are skipped.
            	long bomExpandIdTmp = row.getLong("bomexpandconfig");
            	if(bomExpandIdTmp != 0L) {
            		expandConfigId = bomExpandIdTmp;
            	}
            	if(expandConfigId != 0L){ break; }
			}
		}
		// Returns an empty map when no plan row matches or no plan links a configuration. The
		// filter methods here treat an empty map as "no configuration" and return empty results or
		// null.
		if(expandConfigId == 0L) { return new HashMap<String, TreeMap<Integer,Object>>(1); }
		return getBomExpandConfig(expandConfigId);
	}
	
	/**
	 * 根据number获取BOM展开配置
	 * 
	 * @param number 
	 * @return Map<String, TreeMap<Integer,Object>> map[purpose] -> map[priority] -> bomtype
	 */
	public static Map<String, TreeMap<Integer, Object>> getBomExpandConfigByNum(String number){
		// Same as getBomExpandConfig, except that configurations are matched by number. If several
		// enabled, audited configurations share the number, their entry lines merge into the same
		// purpose maps (the first row per priority wins), and the header values come from the last
		// row read.
		Map<String, TreeMap<Integer, Object>> retMap = new HashMap<String, TreeMap<Integer,Object>>(64);
		QFilter filter = new QFilter("number", "=", number);
		QFilter enable = new QFilter("enable", "=", "1"); // 1为启用 0为停用
		QFilter status = new QFilter("status", "=", "C"); //status:A-创建 B-审核中  C-已审核	Z-暂存
		String fields = "id,auxbomtype,verconfig,wbsrule,replacenorule,entryentity.purpose purpose,entryentity.bomtype bomtype,"
				+ "entryentity.priority priority";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(BOMExpandConfigBusiness.class.getSimpleName(),
				"mpdm_bomexpandconfig", fields, new QFilter[] { filter ,enable, status},null)) {
			long auxBomType = 0;
			long bomExpandId = 0;
			String verconfig = "";
			String wbsrule = "";
			String replacenorule = "";
            while (dataSet.hasNext()) {
            	Row row = dataSet.next();
            	String purpose = row.getString("purpose"); // A->常规 ； B->无料号未配置 ； C->无料号已配置
            	verconfig = row.getString("verconfig"); //当版本号不同时处理方式
            	wbsrule = row.getString("wbsrule"); //分配处理方式
            	replacenorule = row.getString("replacenorule");
				long bomtype = row.getLong("bomtype");
            	bomExpandId = row.getLong("id");
            	auxBomType = row.getLong("auxbomtype");
            	Integer priority = row.getInteger("priority");
            	TreeMap<Integer, Object> treeMap = retMap.get(purpose);
            	if(treeMap == null) { treeMap = new TreeMap<Integer, Object>(); }
            	if(!treeMap.containsKey(priority)) {
            		treeMap.put(priority, bomtype);
            	}
            	retMap.put(purpose, treeMap);
			}
			TreeMap<Integer, Object> tmpMap = new TreeMap<Integer, Object>();
			tmpMap.put(1, auxBomType);
			retMap.put("auxbomtype", tmpMap);
			
			TreeMap<Integer, Object> idMap = new TreeMap<Integer, Object>();
			idMap.put(1, bomExpandId);
			retMap.put("id", idMap);
			
			TreeMap<Integer, Object> verMap = new TreeMap<Integer, Object>();
			verMap.put(1, verconfig);
			retMap.put("verconfig", verMap);
			
			TreeMap<Integer, Object> wbsMap = new TreeMap<Integer, Object>();
			wbsMap.put(1, wbsrule);
			retMap.put("wbsrule", wbsMap);
			
			TreeMap<Integer, Object> repMap = new TreeMap<Integer, Object>();
			repMap.put(1, replacenorule);
			retMap.put("replacenorule", repMap);
		} catch (Exception e) {
			logger.info(e.toString());
			throw e;
		}
		return retMap;
	}
	
	/**
	 * 获取某略类型在bom展开配置中的bom类型id集合，配置了该略类型但无类型时返回{-1}
	 * @param map bom展开配置
	 * @param purpose 略类型
	 * @return
	 */
	public static Set<Long> getBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map, String purpose) {
		// Returns all BOM type ids listed for one purpose. A null map or an absent purpose gives
		// an empty set, while a purpose that is present with no entries gives {-1}, so callers can
		// tell "not configured" from "configured but empty".
		if(map == null) { return new HashSet<Long>(1); }
		
		Set<Long> retSet = new HashSet<Long>(map.size());
		TreeMap<Integer, Object> treeMap = map.get(purpose);
		if(treeMap == null) { return retSet; }
		
		Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
		for (Entry<Integer, Object> entry : entrySet) {
			long bomtypeId = getLongValue(entry.getValue());
			retSet.add(bomtypeId);
		}
		
		if(retSet.isEmpty()) { retSet.add(-1L); }
		return retSet;
	}
	
	/**
	 * 按A、B、C略类型分别取优先级最高且在查询结果中存在的bom类型(每个略类型只取第一个)，结果按materialKeys缓存
	 */
	public static Set<Long> getFirstBomTypeOfPurpose(Map<String, TreeMap<Integer, Object>> map
			, String materialKeys, Set<Long> queryBomIdSet, Map<String, Set<Long>> cacheBomTypeMap) {
		// Goes through purposes A, B and C in that order. For each, it keeps only the type with
		// the smallest priority number that also appears in queryBomIdSet. Example: A -> {1:t10,
		// 2:t20}, C -> {1:t30}, queryBomIdSet {t20, t30} gives {t20, t30}.
		Set<Long> typeSet = new HashSet<Long>(16);
		if(map == null) { return typeSet;}
		// Results are cached per materialKeys, and a cache hit returns the stored set whatever
		// queryBomIdSet is passed. The null-map check comes first, so a null configuration is
		// never cached.
		if(cacheBomTypeMap.containsKey(materialKeys)) { return cacheBomTypeMap.get(materialKeys); }
		for(int i = 0; i < 3; i++) {
			String purpose =  i == 0 ? "A" : (i == 1 ?  "B" : "C");
			TreeMap<Integer, Object> treeMap = map.get(purpose);
			if(treeMap == null) { continue; }
			
			Set<Entry<Integer, Object>> entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				// queryBomIdSet must be non-null whenever a purpose map exists, because contains
				// is called on it directly.
				if(queryBomIdSet.contains(getLongValue(entry.getValue()))) {
					typeSet.add(getLongValue(entry.getValue()));
					break;
				}
			}
		}
		// The same set instance is both cached and returned, so a caller that changes it also
		// changes later cache hits.
		cacheBomTypeMap.put(materialKeys, typeSet);
		return typeSet;
	}
	

	
	/**
	 * 优先级过滤
	 * @param dataList 待过滤的数据
	 * @param matId 父项物料id
	 * @param auxp 父项辅助属性
	 * @param wbs 分配
	 * @param configCode 配置代码
	 * @param expandConfigMap bom展开配置
	 * @param purpose 父项物料的略类型
	 * @param no 子项的后缀
	 * @return
	 */
	public static List<Map<String, Object>> priorityFilter(List<Map<String, Object>> dataList
			, long matId, long auxp, long wbs, long configCode,Map<String, TreeMap<Integer, Object>> expandConfigMap
			,String purpose, String no){
		// Both guards return a fresh empty list, so callers can add to the result.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 无略类型配置
		// Chooses the highest-priority configured type that some row has for this exact parent
		// material, auxiliary property and configuration code. The wbs argument takes no part in
		// the selection.
		long expandBomType = getPriorityBomType(dataList, matId, auxp, configCode,expandConfigMap, purpose, no);
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(128);
		// -1 means none of the configured types for this purpose matched any row for the parent.
		if(expandBomType == -1L) { return retList; } //配置表的略类型与材料表的略类型无法匹配
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> dataMap = dataList.get(i);
			// This pass compares only the type field, so every row with the chosen type is kept,
			// whatever its material.
			long bomType = getLongValue(dataMap.get("type" + no));
			if(expandBomType == bomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 第一层优先级展开过滤
	 * @param dataList
	 * @param expandConfigMap
	 * @param purpose
	 * @param no
	 * @return
	 */
	public static List<Map<String, Object>> firstLevelPriorityFilterByType(List<Map<String, Object>> dataList,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			String purpose, String no){
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 无略类型配置
		// Unlike priorityFilter, the type is chosen by the first priority that any row carries,
		// with no comparison of material, auxiliary property or configuration code.
		long expandBomType = getFirstLeavePriorityBomType(dataList, expandConfigMap, purpose, no);
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		if(expandBomType == -1L) { return retList; } //配置表的略类型与材料表的略类型无法匹配
		String type = "type" + no;
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long bomType = getLongValue(dataMap.get(type));
			if(expandBomType == bomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/** 取当层替换组是这个组的替换关系否则继续取替代等于0的*/
	public static List<Map<String, Object>> firstLevelPriorityFilterByReplaceNo(List<Map<String, Object>> dataList,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			long filterReplaceNo, String no){
		// Splits rows into exact matches of filterReplaceNo (list A) and rows with replacement
		// number 0 (list B). List B is filled only when filterReplaceNo is non-zero.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		String repNp = "replaceno" + no;
		int size = dataList.size();
		List<Map<String, Object>> retListA = new ArrayList<Map<String, Object>>(size);
		List<Map<String, Object>> retListB = new ArrayList<Map<String, Object>>(size);
		String replaceConfig = getExpandReplaceConfig(expandConfigMap);
		// Any rule other than "A", including null when the map lacks replacenorule, allows the
		// fallback. Example: filter 5 and rows with values {0, 0, 7} give an empty list under rule
		// "A" and the two 0 rows otherwise; filter 0 gives the 0 rows under either rule.
		boolean isFullMatch = "A".equals(replaceConfig);
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long replaceno = getLongValue(dataMap.get(repNp));
			if(replaceno == filterReplaceNo) {
				retListA.add(dataMap);
			}
			if(replaceno == 0 && filterReplaceNo != 0L) {
				retListB.add(dataMap);
			}
		}
		return isFullMatch ? retListA : (retListA.isEmpty() ? retListB : retListA);
	}
	
	/**分配优先级过滤*/
	public static List<Map<String, Object>> firstLevelPriorityFilterByWBS(List<Map<String, Object>> dataList,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			long filterWbsId, String no){
		// Works like firstLevelPriorityFilterByReplaceNo, applied to the suffixed wbs field and
		// the wbsrule setting. A non-zero filterWbsId falls back to WBS-0 rows only when no row
		// matches exactly and the rule is not "A".
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		String wbsNo = "wbs" + no;
		int size = dataList.size();
		List<Map<String, Object>> retListA = new ArrayList<Map<String, Object>>(size);
		List<Map<String, Object>> retListB = new ArrayList<Map<String, Object>>(size);
		String wbsRule = getExpandWbsRule(expandConfigMap);
		boolean isFullMatch = "A".equals(wbsRule);
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			long wbs = getLongValue(dataMap.get(wbsNo));
			if(wbs == filterWbsId) {
				retListA.add(dataMap);
			}
			if(wbs == 0 && filterWbsId != 0L) {
				retListB.add(dataMap);
			}
		}
		return isFullMatch ? retListA : (retListA.isEmpty() ? retListB : retListA);
	}
		
	public static DynamicObject firstLevelPriorityFilter(DynamicObject[] dataArray,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			String purpose){
		// Returns a single object, the first element in array order whose type equals the winning
		// type; null covers empty input, an empty configuration and no match.
		if(dataArray == null || dataArray.length <= 0 ) { return null; } // 要过滤的数据为空
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return null; } // 无略类型配置
		long expandBomType = getFirstLeavePriorityBomType(dataArray, expandConfigMap, purpose);
		List<DynamicObject> retList = new ArrayList<DynamicObject>(128);
		if(expandBomType == -1L) { return null; } //配置表的略类型与材料表的略类型无法匹配
		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject dataObj = dataArray[i];
			DynamicObject typeObj = dataObj.getDynamicObject("type");
			// A missing type counts as id 0, the same as in the DynamicObject overload of
			// getFirstLeavePriorityBomType, so the two agree on which rows match.
			long bomType = typeObj == null ? 0L : typeObj.getLong("id");
			if(expandBomType == bomType) {
				retList.add(dataObj);
			}
		}
		if(retList.isEmpty()) { return null; }
		return retList.get(0);
	}
	
	/**
	 * 根据略类型从一组bom中优先度获取一个bom
	 * @param bomArray
	 * @param expandConfigMap
	 * @param purpose
	 * @return
	 */
	public static DynamicObject bomTypePriorityFilter(DynamicObject[] bomArray,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			String purpose){
		if(bomArray == null || bomArray.length <= 0 ) { return null; } // 要过滤的数据为空
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return null; } // 无略类型配置
		
		// Returns null when the purpose has no entry in the configuration or no BOM has any
		// configured type; otherwise it returns the first BOM in array order whose type matches
		// the winning priority.
		DynamicObject retObj = null;
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap == null) { return null; }
		// This assumes every bom has a type; a missing
		// one throws NullPointerException. The outer loop follows priority order, so the first
		// configured type that has any matching bom decides the result.
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		// The flag carries the inner loop's match out to the outer loop, so the search stops at
		// the first priority that has a match.
		boolean flag = false;
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (DynamicObject bomObj : bomArray) {
				DynamicObject typeObj = bomObj.getDynamicObject("type");
				long typeId = typeObj.getLong("id");
				if(expandBomTypeTmp == typeId) {
					retObj = bomObj;
					flag = true;
					break;
				}
			}
			if(flag) { break; }
		}
		return retObj;
	}
	
	
	/**
	 * 根据略类型过滤
	 * @param dataList要过滤的数据
	 * @param bomType 配置表的略类型
	 * @param no 子项后缀
	 * @return
	 */
	public static List<Map<String, Object>> bomTypeFilter(List<Map<String, Object>> dataList, long bomType, String no){
		// Keeps rows whose suffixed type equals bomType, regardless of priority or material.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); }
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			// The type value is cast straight to Long, so it must be a non-null Long; an Integer
			// value or a null would throw here, unlike reads that go through getLongValue.
			long childBomType = (Long)dataMap.get("type" + no);
			if(bomType == childBomType) {
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 获取优先级最高的bom类型
	 * @param dataList 待筛选的数据
	 * @param matId 父项id
	 * @param auxp 父项辅助属性					  
	 * @param expandConfigMap
	 * @param purpose 父项略类型
	 * @return
	 */
	public static long getPriorityBomType(List<Map<String, Object>> dataList,long matId,long auxp,
			long configCode,Map<String, TreeMap<Integer, Object>> expandConfigMap,
			String purpose, String no) {
		
		// Returns -1 when the purpose is not configured, its map is empty or there are no rows;
		// otherwise it returns the configured type id that matched.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap == null || bomtypeMap.isEmpty()) { return -1;}
		if(dataList.isEmpty()) { return -1; }
		
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		//bom展开配置表的略类型
		long expandBomType = -1L;
		String type = "type" + no;
		int size = dataList.size();
		// Priorities form the outer loop and rows the inner loop, so a higher priority beats a row
		// that appears earlier in the list.
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				long bomType = getLongValue(dataMap.get(type));
				long childMaterialId = 0L;
				// The child material comes from "materialId"+no, or from "pmaterial"+no when the
				// first key is absent. Whichever key is used must hold a non-null Long because of
				// the direct cast.
				if(dataMap.containsKey("materialId" + no)) {
					childMaterialId = (Long)dataMap.get("materialId" + no);
				}else {
					childMaterialId = (Long)dataMap.get("pmaterial" + no);
				}
				
				long childAuxp = 0L;
				if(dataMap.containsKey("auxproperty" + no)) {
					childAuxp = (Long)dataMap.get("auxproperty" + no);
				}else {
					childAuxp = (Long)dataMap.get("pauxproperty" + no);
				}
				// The configuration code defaults to 0 when the key is absent, so such rows match
				// only when the configCode argument is 0.
				long childConfigCode = 0L;
				if(dataMap.containsKey("configCode" + no)) {
					childConfigCode = (Long)dataMap.get("configCode" + no);
				}
				// Example: matId 100, auxp 0, configCode 0, and priorities {1:t7, 2:t8}. If the
				// rows for material 100 carry only t8, priority 1 finds no match, priority 2
				// matches, and t8 is returned.
				if(matId == childMaterialId && auxp == childAuxp && configCode == childConfigCode) { // 父项物料信息比对
					if(bomType == expandBomTypeTmp) { //略类型比对
						expandBomType = expandBomTypeTmp;
						break;
					}
				}
			}
			if(expandBomType != -1L) { break; }
		}
		return expandBomType;
	}
	
	/**
	 * 优先级最高的bom类型
	 * @param dataList
	 * @param expandConfigMap
	 * @param purpose
	 * @param no
	 * @return
	 */
	public static long getFirstLeavePriorityBomType(List<Map<String, Object>> dataList
			,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose, String no) {
		
		// Selects the first priority whose type any row carries, ignoring material fields. An
		// empty dataList falls through both loops and returns -1.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap == null || bomtypeMap.isEmpty()) { return -1;}
		
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		//bom展开配置表的略类型
		long expandBomType = -1L;
		String field = "type" + no;
		// Priorities are again the outer loop, so list order decides nothing among types; it only
		// decides which matching row ends the inner search.
		int size = dataList.size();
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < size; i++) {
				Map<String, Object> dataMap = dataList.get(i);
				long bomType = getLongValue(dataMap.get(field));
				if(bomType == expandBomTypeTmp) { //略类型比对
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			if(expandBomType != -1L) { break; }
		}
		return expandBomType;
	}
	
	/**
	 * 获取优先级最高的bom类型
	 * @param dataArray 待筛选的数据
	 * @param expandConfigMap
	 * @param purpose 父项略类型
	 * @return
	 */
	public static long getFirstLeavePriorityBomType(DynamicObject[] dataArray
			,Map<String, TreeMap<Integer, Object>> expandConfigMap,String purpose) {
		
		// Works like the List overload but reads the type from the DynamicObject "type" reference;
		// a missing reference counts as 0.
		TreeMap<Integer, Object> bomtypeMap = expandConfigMap.get(purpose);
		if(bomtypeMap == null || bomtypeMap.isEmpty()) { return -1;}
		
		Set<Entry<Integer, Object>> entrySet = bomtypeMap.entrySet();
		//bom展开配置表的略类型
		long expandBomType = -1L;
		for (Entry<Integer, Object> entry : entrySet) {
			long expandBomTypeTmp = getLongValue(entry.getValue());
			for (int i = 0; i < dataArray.length; i++) {
				DynamicObject dataObj = dataArray[i];
				DynamicObject typeObj = dataObj.getDynamicObject("type");
				long bomType = typeObj == null ? 0L : typeObj.getLong("id");
				if(bomType == expandBomTypeTmp) { //略类型比对
					expandBomType = expandBomTypeTmp;
					break;
				}
			}
			if(expandBomType != -1L) { break; }
		}
		return expandBomType;
	}
	
	/**
	 * 获取版本配置
	 * @param expandConfigMap
	 * @return
	 */
	public static String getExpandVerConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		// Every settings getter returns null for a null or empty map, a missing key or an empty
		// entry map. Otherwise it returns the key-1 value as text, where a stored null becomes
		// "null" and matches neither "A" nor "B".
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return null; }
		TreeMap<Integer, Object> verMap = expandConfigMap.get("verconfig");
		if(verMap == null) { return null; }
		if(verMap.isEmpty()) { return null; }
		String verConfig = String.valueOf(verMap.get(1));
		return verConfig;
	}
	
	/**获取分配规则*/
	public static String getExpandWbsRule(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		// Its result feeds the isFullMatch checks, where only "A" means exact WBS matching.
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return null; }
		TreeMap<Integer, Object> wbsMap = expandConfigMap.get("wbsrule");
		if(wbsMap == null) { return null; }
		if(wbsMap.isEmpty()) { return null; }
		String wbsConfig = String.valueOf(wbsMap.get(1));
		return wbsConfig;
	}
	
	/**获取替换关系规则*/
	public static String getExpandReplaceConfig(Map<String, TreeMap<Integer, Object>> expandConfigMap) {
		// Its result is compared with "A" and "B" by the replacement filters; in replaceNoFilter
		// and wbsFilter, any other value yields an empty list.
		if(expandConfigMap == null || expandConfigMap.isEmpty()) { return null; }
		TreeMap<Integer, Object> verMap = expandConfigMap.get("replacenorule");
		if(verMap == null) { return null; }
		if(verMap.isEmpty()) { return null; }
		String repalceConfig = String.valueOf(verMap.get(1));
		return repalceConfig;
	}
	
	/**过滤替代关系*/
	public static List<Map<String, Object>> replaceNoFilter(List<Map<String, Object>> dataList
			, Map<String, TreeMap<Integer, Object>> bomExpandMap, long replaceNo){
		// Unlike the firstLevel variants, this filter reads the unsuffixed "replaceno" key with a
		// direct Long cast, so every row must carry a non-null Long there.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		int size = dataList.size();
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		String repConfig = getExpandReplaceConfig(bomExpandMap);
		List<Map<String, Object>> tmpChildList1 = new ArrayList<Map<String, Object>>(size);
		List<Map<String, Object>> tmpChildList2 = new ArrayList<Map<String, Object>>(size);
		for (int i = 0; i < size ; i++) {
			Map<String, Object> childMap = dataList.get(i);
			long childReplaceNo = (Long)childMap.get("replaceno");
			if(replaceNo == childReplaceNo) {
				tmpChildList1.add(childMap);
			}
			if(childReplaceNo == 0) {
				tmpChildList2.add(childMap);
			}
		}
		// Rule "A" keeps exact matches only. Rule "B" keeps exact matches, falling back to the 0
		// rows when replaceNo is non-zero and nothing matches exactly. Any other rule leaves
		// retList as the empty list created above. Example: replaceNo 3 and rows {0, 5} give []
		// under "A" and the row with 0 under "B".
		if("A".equals(repConfig)) {
			retList = tmpChildList1;
		}else if("B".equals(repConfig)){
			List<Map<String, Object>> retChildListTmp = tmpChildList1;
			if(replaceNo != 0 && retChildListTmp.isEmpty()) {
				retList = tmpChildList2;
			}else {
				retList = retChildListTmp;
			}
		}
		return retList;
	}
	
	/**过滤分配*/
	public static List<Map<String, Object>> wbsFilter(List<Map<String, Object>> dataList
			, Map<String, TreeMap<Integer, Object>> bomExpandMap, long wbs){
		// Same three-way rule as replaceNoFilter, applied to the unsuffixed "wbs" key, which must
		// hold a non-null Long.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		int size = dataList.size();
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		String wbsRule = getExpandWbsRule(bomExpandMap);
		List<Map<String, Object>> tmpChildList1 = new ArrayList<Map<String, Object>>(size);
		List<Map<String, Object>> tmpChildList2 = new ArrayList<Map<String, Object>>(size);
		for (int i = 0; i < size ; i++) {
			Map<String, Object> childMap = dataList.get(i);
			long childWbs = (Long)childMap.get("wbs");
			if(wbs == childWbs) {
				tmpChildList1.add(childMap);
			}
			if(childWbs == 0) {
				tmpChildList2.add(childMap);
			}
		}
		if("A".equals(wbsRule)) {
			retList = tmpChildList1;
		}else if("B".equals(wbsRule)){
			List<Map<String, Object>> retChildListTmp = tmpChildList1;
			if(wbs != 0 && retChildListTmp.isEmpty()) {
				retList = tmpChildList2;
			}else {
				retList = retChildListTmp;
			}
		}
		return retList;
	}
	
	/**
	 * 根据条件对替代组进行过滤
	 * @param dataList 要过滤的数据
	 * @return
	 */
	public static List<Map<String, Object>> replaceGroupFilter(List<Map<String, Object>> dataList, Date searchTime, String no){
		// A null search time returns an empty list rather than the input, so every row is dropped
		// when no date is given.
		if(dataList == null || dataList.isEmpty()) { return new ArrayList<Map<String, Object>>(1); } // 要过滤的数据为空
		if(searchTime == null) { return new ArrayList<Map<String, Object>>(1); } // 查询日期为空
		
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(dataList.size());
		Set<String> groupSet = getRemoveRepGroup(dataList, searchTime, no);
		// When no group has to be removed, the caller's own list instance is returned, not a copy.
		if(groupSet.isEmpty()) { return dataList; }
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			String entryisreplace = String.valueOf(dataMap.get("entryisreplace" + no));
			Object replaceGroupObj = dataMap.get("entryreplacegroup" + no);
			String replaceGroup = String.valueOf(replaceGroupObj);
			// A row is dropped only when its group is in the removal set and its entryisreplace
			// text is "true". Non-replacement rows of such a group stay, and so do rows without a
			// group, because String.valueOf(null) is "null".
			if(!groupSet.contains(replaceGroup) || !"true".equals(entryisreplace)) {
				retList.add(dataMap);
			}
		}
		return retList;
	}
	
	/**
	 * 获取应该剔除的替代组
	 * @param dataList
	 * @return
	 */
	public static Set<String> getRemoveRepGroup(List<Map<String, Object>> dataList, Date searchTime ,String no){
		// Collects the non-empty replacement groups and the parent BOM ids (unsuffixed "id") from
		// the rows, then checks the stored BOM entries of those groups against searchTime.
		if(dataList == null || dataList.isEmpty()) { return new HashSet<String>(1); } // 要过滤的数据为空
		if(searchTime == null) { return new HashSet<String>(1); } // 查询日期为空
		
		Set<String> replaceGroupSet = new HashSet<String>(dataList.size());
		int size = dataList.size();
		Set<Long> bomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < size; i++) {
			Map<String, Object> dataMap = dataList.get(i);
			Object replaceGroupObj = dataMap.get("entryreplacegroup" + no);
			if(replaceGroupObj == null || "".equals(replaceGroupObj)) { continue; }
			String replaceGroup = String.valueOf(replaceGroupObj);
			replaceGroupSet.add(replaceGroup);
			bomIdSet.add(getLongValue(dataMap.get("id")));
		}
		if(replaceGroupSet.isEmpty()) { return new HashSet<String>(1); }
		
		//根据条件对替代组进行过滤
		Set<String> retSet = new HashSet<String>(dataList.size());
		// The query covers only audited, enabled BOMs among the collected ids, and only entry
		// lines in the collected groups.
		QFilter filter = new QFilter("id", "in",bomIdSet);
		filter.and(new QFilter("entry.entryreplacegroup", "in",replaceGroupSet));
		QFilter status = new QFilter("status", "=", "C"); // C-已审核
		QFilter enable = new QFilter("enable", "=", "1"); // 1为启用 0为停用
		StringBuilder field = new StringBuilder();
		field.append("entry.entryreplacegroup as entryreplacegroup");
		field.append(",entry.entryvaliddate entryvaliddate");
		field.append(",entry.entryinvaliddate entryinvaliddate");
		field.append(",entry.entryisreplace as entryisreplace");
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(BOMExpandConfigBusiness.class.getSimpleName(),
				"pdm_mftbom", field.toString(), new QFilter[] {filter ,status, enable},null)) {
            while (dataSet.hasNext()) {
            	Row row = dataSet.next();
				Date validdate = row.getDate("entryvaliddate");
				Date invaliddate = row.getDate("entryinvaliddate");
				String replacGroup = row.getString("entryreplacegroup");
				boolean isreplace = row.getBoolean("entryisreplace");
				// Only non-replacement entries decide removal. A group is marked when searchTime
				// falls before its valid date or after its invalid date, and a time equal to
				// either boundary counts as in range. Both dates must be non-null, since
				// Date.before and Date.after throw on null.
				if(!isreplace) {
					if(searchTime.before(validdate) || searchTime.after(invaliddate)) { //不在有效日期范围内
						retSet.add(replacGroup);
					}
				}
			}
		}
		return retSet;
	}
	
	/**
	 * null becomes 0, Integer and other types go through their text form, and Long is unboxed. A
	 * value whose text is not a plain integer, such as "12.0", throws NumberFormatException.
	 */
	public static long getLongValue(Object value) {
		return value == null ? 0L : (value instanceof Integer ? Long.parseLong(value.toString())
				: (value instanceof Long ? (long)value : Long.parseLong(value.toString())));
	}
	
	/**
	 * Returns the union of the type ids configured under purposes A, B and C, or {-1} when none
	 * exist. With {-1}, only rows whose type is -1 pass the membership checks in
	 * backFilterByExpandConfig.
	 */
	public static Set<Long> getBomType(Map<String, TreeMap<Integer, Object>> map){
		if(map == null) { return new HashSet<Long>(1); }
		Set<Long> retSet = new HashSet<Long>(map.size());
		TreeMap<Integer, Object> treeMap = map.get("A");
		Set<Entry<Integer, Object>> entrySet;
		if(treeMap != null && treeMap.size() > 0) {
			entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		
		treeMap = map.get("B");
		if(treeMap != null && treeMap.size() > 0) {
			entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		
		treeMap = map.get("C");
		if(treeMap != null && treeMap.size() > 0) {
			entrySet = treeMap.entrySet();
			for (Entry<Integer, Object> entry : entrySet) {
				retSet.add(getLongValue(entry.getValue()));
			}
		}
		
		if(retSet.isEmpty()) {
			retSet.add(-1L);
		}
		return retSet;
	}
	
	/**
	 * 非配置物料为A <br>
	 * 配置属性为2或3且配置代码为空       —>B(无料号未配置)；<br>
	 * 配置属性为2或3且配置代码非空       —>C(无料号已配置)；<br>
	 * @param materialObj 物料
	 * @param configcodeObj 配置代码对象
	 * @param configcodeId 配置代码id
	 * @return 略类型
	 */
	public static String getPurPose(DynamicObject materialObj, DynamicObject configcodeObj, Long configcodeId){
		// materialObj must be non-null. Example: configproperties "2" with no code object and id 0
		// gives B, with id 5 gives C, and configproperties "1" gives A whatever the code.
		String purpose = "A";
		String configproperties = materialObj.getString("configproperties");
		if("2".equals(configproperties) || "3".equals(configproperties)) {
			if(configcodeObj == null && (configcodeId == null || configcodeId.equals(0L))) {
				purpose = "B";
			}else {
				purpose = "C";
			}
		}
		return purpose;
	}
	
	/**材料id 获取略类型*/
	public static String getPurPose(Long materialId, Long configcodeId, Map<Long, DynamicObject> materialCacheMap) {
		DynamicObject materialObj = getMaterial(materialId, materialCacheMap);
		// A null code object is passed, so for configured materials the result depends only on
		// configcodeId being null or 0.
		return BOMExpandConfigBusiness.getPurPose(materialObj, null, configcodeId);
	}
	
	/**
	 * Reads from the caller's cache first. On a miss, the material is loaded with only the
	 * configproperties field and stored back when a cache map is supplied.
	 */
	public static DynamicObject getMaterial(Long materialId,Map<Long, DynamicObject> materialCacheMap) {
		DynamicObject mat = null;
		if(materialCacheMap != null) {
			mat = materialCacheMap.get(materialId);
		}
		if(mat == null) {
			mat = BusinessDataServiceHelper.loadSingleFromCache(materialId,"bd_material","configproperties");
			if(materialCacheMap != null) {
				materialCacheMap.put(materialId, mat);
			}
		}
		return mat;
	}
	
	/**
	 * List.remove(Object) uses Map.equals, which compares content, so it removes the first element
	 * equal to each listed map. removeList is cleared afterwards so the caller can reuse it.
	 */
	private static void deleteRetList(List<Map<String, Object>> retList, List<Map<String, Object>> removeList) {
		if(!removeList.isEmpty()) {
			for (Map<String, Object> dataMap : removeList) {
				retList.remove(dataMap);
			}
			removeList.clear();
		}
	}
	/**
	 * 正向、反向查询， 从扩展表中过滤数据
	 * @param dataSet 待过滤数据
	 * @param searchTime 查询有效日期
	 * @param insteadId 当前层的替代关系
	 * @param wbs 当前层的分配
	 * @param bomExpandMap bom展开配置
	 * @return 
	 */
	public static DataSet backFilterByExpandConfig(DataSet dataSet,Date searchTime,
			Long insteadId, Long wbs,Map<String, TreeMap<Integer, Object>> bomExpandMap){
		
        // The original row meta is kept so the filtered rows can be turned back into a DataSet
        // with the same columns at the end.
        RowMeta meta = dataSet.getRowMeta();
		List<Map<String, Object>> firstList = MMCUtils.parseToList(dataSet);
		
		String repConfig =  BOMExpandConfigBusiness.getExpandReplaceConfig(bomExpandMap);
		Set<Long> bomTypeIdSet = BOMExpandConfigBusiness.getBomType(bomExpandMap);
		long replaceNo = insteadId == null ? 0L : insteadId;
		boolean isFullMatchRep = "A".equals(repConfig);
		
		String verConfig =  BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		// Version rule "B" turns on the newest-version pass below; any other value keeps every
		// enabled version.
		boolean isNewVersion = "B".equals(verConfig);
		
		Map<String, Map<String,Object>> wbsMap = new HashMap<>(16); // 分配
		
		List<Map<String,Object>> removeList = new ArrayList<>(16);
		int size = firstList.size();
		String wbsRule = BOMExpandConfigBusiness.getExpandWbsRule(bomExpandMap);
		long queryWbsId = wbs == null ? 0L : wbs;
		boolean isFullMatchWbs = "A".equals(wbsRule);
		Map<String, Set<Long>> cacheBomTypeMap = new HashMap<String, Set<Long>>(16);
		
		Map<String, Set<Long>> queryBomTypeIdMap = new HashMap<String, Set<Long>>(16);
		Set<Long> allEnableVersionIdSet = new HashSet<>(16);
		// The first pass, over rows whose type is configured, builds for each material_auxproperty
		// key the set of configured types present and gathers the non-zero version ids for the
		// enabled-version check.
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			if(!bomTypeIdSet.contains(bomTypeId)) { continue; }
			String materialKeys = materialId + "_" + auxproperty;
			Set<Long> typeIdSet = queryBomTypeIdMap.get(materialKeys);
			if(typeIdSet == null) { typeIdSet = new HashSet<>(16); }
			typeIdSet.add(bomTypeId);
			queryBomTypeIdMap.put(materialKeys, typeIdSet);
			if(versionId != 0L)allEnableVersionIdSet.add(versionId);
		}
		// The version set is replaced by the subset that BOMVersionFilterBusiness reports as
		// enabled at searchTime.
		if(!allEnableVersionIdSet.isEmpty()) {
			allEnableVersionIdSet = BOMVersionFilterBusiness.getIsEnableVersionIdSet(allEnableVersionIdSet, searchTime);
		}
		
		Set<Long> versionIdSet = new HashSet<>(16);
		List<Map<String, Object>> retList1 = new ArrayList<>(size);
		for (Map<String, Object> dataMap : firstList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			long pconfigCode = getLongValue(dataMap.get("pconfigCode"));
			long wbsId = getLongValue(dataMap.get("wbs"));
			if(!bomTypeIdSet.contains(bomTypeId)) { continue; }
			
			// Rows with version 0 skip the version check.
			if(versionId != 0L) {
				if(!allEnableVersionIdSet.contains(versionId)) { continue; }
			}
			
			String materialKeys = materialId + "_" + auxproperty;
			// The lookup map is never null here, because the first pass added this key for every
			// row that passes the same type check.
			Set<Long> firstBomTypeIdSet = BOMExpandConfigBusiness.getFirstBomTypeOfPurpose(bomExpandMap,materialKeys
					, queryBomTypeIdMap.get(materialKeys),cacheBomTypeMap);
			if(!firstBomTypeIdSet.contains(bomTypeId)) { continue; }
			if(isFullMatchWbs) { // 分配类型全匹配
				if(queryWbsId != wbsId) { continue;}
			}else { // 非全匹配
				// Without full matching, a row passes when its WBS equals the query WBS, or when
				// it has WBS 0 and the query WBS is non-zero. With query WBS 0, only WBS-0 rows
				// pass.
				if(!((queryWbsId == wbsId) || (wbsId == 0L && queryWbsId != 0L))) { continue;}
				
				// Rows are de-duplicated per type, material, auxiliary property and configuration
				// code, and a non-zero WBS beats 0. Example: query WBS 9 and rows with WBS 0 then
				// 9 under one key: the 0 row is added first and later removed, leaving the 9 row.
				// In the order 9 then 0, the 0 row is skipped. Two rows whose WBS are both 0 or
				// both non-zero are both kept.
				String materialkeys = bomTypeId +"_"+materialId+"_"+auxproperty+"_"+pconfigCode;
				Map<String, Object> wbsDataMap = wbsMap.get(materialkeys);
				if(wbsDataMap == null) {
					wbsMap.put(materialkeys, dataMap);
				}else if(getLongValue(wbsDataMap.get("wbs")) == 0L && wbsId != 0L) {
					removeList.add(wbsDataMap); //移除wbs为0的
					wbsMap.put(materialkeys, dataMap);
				}else if(getLongValue(wbsDataMap.get("wbs")) != 0L && wbsId == 0L) {
					continue; // 只保留wbs不为0的，继续循环
				}
			}
			retList1.add(dataMap);
		}
		// Displaced rows are removed only after the loop, from the list built during it.
		deleteRetList(retList1,removeList);
		firstList.clear();
		
		if(isNewVersion) {
			List<Map<String, Object>> retList2 = new ArrayList<>(retList1.size());
			// Each remaining row must carry a non-null version, since toString is called on it
			// directly.
			versionIdSet = retList1.stream().map(p->Long.parseLong(p.get("version").toString())).collect(Collectors.toSet());
			Map<Long, List<Long>> materialVersionMap = BOMVersionFilterBusiness.getNewBomVersionIdList(versionIdSet, searchTime);
			for (Map<String, Object> dataMap : retList1) {
				long versionId = getLongValue(dataMap.get("version"));
				long materialId = getLongValue(dataMap.get("materialId"));
				List<Long> sortVersionIdList = materialVersionMap.get(materialId);
				// A row survives only when its version equals the first id returned for its
				// material. A material with no list yields 0, which keeps only rows whose version
				// is 0.
				long newVersionId = (sortVersionIdList == null || sortVersionIdList.isEmpty()) ? 0L : sortVersionIdList.get(0);
				if(newVersionId != versionId) { continue; }
				retList2.add(dataMap);
			}
			retList1.clear();
			retList1.addAll(retList2);
		}
		// filterReplaceNo rewrites retList1 in place, so it is the final row list.
		filterReplaceNo(retList1, isFullMatchRep, replaceNo);
		return MMCUtils.parseToDataSet(BOMExpandConfigBusiness.class.getName(), retList1 , meta);
	}
	
	
	/**
	 * Applies the replacement rule the way the WBS step does, but the de-duplication key also
	 * includes the version id, so rows of different versions never displace each other.
	 */
	private static void filterReplaceNo( List<Map<String, Object>> retList, boolean isFullMatchRep
			, long queryReplaceNo) {
		Map<String, Map<String, Object>> repMap = new HashMap<>(16);
		List<Map<String, Object>> removeList = new ArrayList<>(16);
		// 判断替代
		List<Map<String, Object>> retList2 = new ArrayList<>(retList.size());
		for (Map<String, Object> dataMap : retList) {
			long bomTypeId = getLongValue(dataMap.get("type"));
			long replacenoId = getLongValue(dataMap.get("replaceno"));
			long versionId = getLongValue(dataMap.get("version"));
			long materialId = getLongValue(dataMap.get("materialId"));
			long auxproperty = getLongValue(dataMap.get("auxproperty"));
			long pconfigCode = getLongValue(dataMap.get("pconfigCode"));
			if(isFullMatchRep) { // 替代类型全匹配
				if(queryReplaceNo != replacenoId) { continue;}
			}else { // 非全匹配
				// Without full matching, a row passes on an exact replacement number or on 0 when
				// the query number is non-zero. Among the survivors for one key, a non-zero number
				// displaces a 0 and a 0 arriving after a non-zero one is skipped.
				if(!((queryReplaceNo == replacenoId) || (replacenoId == 0L && queryReplaceNo != 0L))) { continue;}
				String materialkeys = bomTypeId +"_"+versionId+"_"+materialId+"_"+auxproperty+"_"+pconfigCode;
				Map<String, Object> repDataMap = repMap.get(materialkeys);
				if(repDataMap == null) {
					repMap.put(materialkeys, dataMap);
				}else if(getLongValue(repDataMap.get("replaceno")) == 0L && replacenoId != 0L) {
					removeList.add(repDataMap); //移除替代为0的
					repMap.put(materialkeys, dataMap);
				}else if(getLongValue(repDataMap.get("replaceno")) != 0L && replacenoId == 0L) {
					continue;
				}
			}
			retList2.add(dataMap);
		}
		// The caller's list is cleared and refilled, so the caller keeps the same list instance
		// with the filtered rows.
		retList.clear();
		deleteRetList(retList2,removeList);
		retList.addAll(retList2);
	}
}
