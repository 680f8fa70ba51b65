package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	// 校验分录行是否存在自动生成单据--分录
	private void queryStockAddData(Set<Long> stockIdSet,String orderType,Set<String> existStockIdSet,Set<Long> bomentryIdSet) {
		// A null or empty stock set returns before any SQL runs and leaves existStockIdSet
		// unchanged.
		if(stockIdSet==null || stockIdSet.isEmpty()){
			return;	
		}	
		int stockSize = stockIdSet.size();
		int bomentrySize = bomentryIdSet.size();
		// This holds every id from both IN lists.
		List<Long> paramList = new ArrayList<>(stockSize + bomentrySize + 1);
		StringBuilder sb = new StringBuilder();
		int seq = 0;
		sb.append(" select");
		sb.append(" a.fentryid ").append(" as ").append("fstockid");
		sb.append(" ,a.fbomentryid ").append(" as ").append("fbomentryid");
		// For order type "A", the material comes from the joined t_pom_manustockentry row. Every
		// other type reads it directly from t_om_mftstockentry.
		if ("A".equals(orderType)) {
			sb.append(" ,b.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_manustockentry_a a ");
			sb.append(" inner join t_pom_manustockentry b on a.fdetailid = b.fdetailid ");
		} else {
			sb.append(" ,a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_mftstockentry a ");
		}
		sb.append(" where a.fentryid in ( ");
		for (Long stockId : stockIdSet) {
			seq++;
			paramList.add(stockId);
			sb.append(" ? ");
			// A comma goes only between placeholders. For example, three ids give "? , ? , ?", and
			// the ids go into paramList in the same order.
			if (seq != stockSize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		sb.append(" and a.fbomentryid in (  ");
		// The counter is reset so the second IN list gets its own separators.
		seq = 0;
		for (Long bomentryId : bomentryIdSet) {
			seq++;
			paramList.add(bomentryId);
			sb.append(" ? ");
			if (seq != bomentrySize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("queryStockAddData"), scmDBRoute, sb.toString(), paramList.toArray())) {
			for (Row row : ds) {
				Long fstockid = row.getLong("fstockid");
				Long fbomentryid = row.getLong("fbomentryid");
				Long fmaterialId = row.getLong("fmaterialid");
				// Each key is fentryid, bomentryid, orderType and material id joined by "_". For
				// example, 101, 7, "A" and 55 give "101_7_A_55".
				existStockIdSet.add(fstockid + "_" + fbomentryid + "_" + orderType+"_" + fmaterialId);
			}
		}
	}
	// 拼接委外单据的对比键
	private String genXStockKeyString(String queryType,String stockId,String orderType,String bomentryId,String materialId) {
		return getUnionString(queryType,stockId,orderType,bomentryId,materialId);
	}
	// 校验分录行是否存在自动生成单据--分录
	private String genExistsStockDataKeyString(String orderType,Long stockId,Long bomentryId,Long materialId) {
		return getUnionString(orderType,nullValue(stockId),nullValue(bomentryId),nullValue(materialId));
	}
	private Map<String,String> getXStockDataMap(List<Map<String, Object>> stockDataList){
		long startTime = System.currentTimeMillis();
		Map<String,Set<String>> stockIdMap = new HashMap<>(16);
		Map<String,Set<String>> stockEntryIdMap = new HashMap<>(16);
		for(int i=0;i<stockDataList.size();i++){
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			Long stockEntryId = getLongValue(stockDataMap, "stockentry");
			String orderType = getStringValue(stockDataMap, "ordertype");
			// 获取生成单据
			Set<String> stockIdSet = stockIdMap.get(orderType);
			// Ids are grouped by ordertype and stored as strings, so there is one query per order
			// type.
			if(stockIdSet==null){
				stockIdSet = new HashSet<>(stockDataList.size());
			}
			stockIdSet.add(String.valueOf(stockId));	
			stockIdMap.put(orderType, stockIdSet);
			
			Set<String> stockEntryIdSet = stockEntryIdMap.get(orderType);
			if(stockEntryIdSet==null){
				stockEntryIdSet = new HashSet<>(stockDataList.size());
			}
			stockEntryIdSet.add(String.valueOf(stockEntryId));	
			stockEntryIdMap.put(orderType, stockEntryIdSet);
		}
		// Both lookups fill the same xMap. The entry-level query runs for every order type before
		// the header-level one.
		Map<String,String> xMap = new HashMap<>(128);
		for (Map.Entry<String, Set<String>> entrys : stockEntryIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockEntryIdSet = entrys.getValue();
			// 校验生产委外订单的stockid_bomentryid_orderType是否存在--分录
			queryXStockNoAuditData(stockEntryIdSet, orderType, xMap);
		}
		for (Map.Entry<String, Set<String>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<String> stockIdSet = entrys.getValue();
			// 校验生产委外订单的stockid_bomentryid_orderType是否存在--单头
			queryXStockNoAuditAddData(stockIdSet, orderType, xMap);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getXStockDataMap,cost:" + enddate + "ms,stockDataList.size=" + stockDataList.size());
		return xMap;
	}
	private Set<String> getExistsStockAddData(List<Map<String, Object>> stockDataList,Long bomentryId){
		long startTime = System.currentTimeMillis();
		Map<String,Set<Long>> stockIdMap = new HashMap<>(16);
		for(int i=0;i<stockDataList.size();i++){
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			// 获取生成单据
			Set<Long> stockIdSet = stockIdMap.get(orderType);
			if(stockIdSet==null){
				stockIdSet = new HashSet<>(stockDataList.size());
			}
			stockIdSet.add(stockId);	
			stockIdMap.put(orderType, stockIdSet);
		}
		Set<String> existStockIdSet = new HashSet<>(stockDataList.size());
		Set<Long> bomentryIdSet = new HashSet<>(16);
		// The single BOM entry id is wrapped in a set so the query is limited to that one entry.
		bomentryIdSet.add(bomentryId);
		for (Map.Entry<String, Set<Long>> entrys : stockIdMap.entrySet()) {
			String orderType = entrys.getKey();
			Set<Long> stockIdSet = entrys.getValue();
			// 校验生产委外订单的stockid_bomentryid_orderType是否存在--单头
			queryStockAddData(stockIdSet,orderType, existStockIdSet,bomentryIdSet);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getExistsStockAddData,cost:" + enddate + "ms,stockDataList.size=" + stockDataList.size());
		return existStockIdSet;
	}
	private Set<String> getStockIdSet(List<Map<String, Object>> stockDataList){
		Set<String> stockIdSet = new HashSet<>(16);
		for(int i=0;i<stockDataList.size();i++){
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			stockIdSet.add(genStockIdKey(stockId, orderType));
		}
		return stockIdSet;
	}
	private List<Map<String, Object>> getStocDataByBomEntryId(List<Map<String, Object>> stockDataList,Long bomentryId,String stockIdStr,Set<Long> materialIdSet){
		List<Map<String, Object>> resultDataList = new ArrayList<>(16);
		for(int i=0;i<stockDataList.size();i++){
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockBomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
			Long stockMaterialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
			// A row must match both the stock key and the BOM entry. Because stockBomentryId is
			// dereferenced here, each row is expected to carry stockentry.bomentryid.
			if(stockIdStr.equals(genStockIdKey(stockId, orderType)) && stockBomentryId.equals(bomentryId)){
				// Materials are collected only when the caller passes a set. A null set just skips
				// collection.
				if(materialIdSet!=null){
					materialIdSet.add(stockMaterialId);
				}
				resultDataList.add(stockDataMap);
			}
		}
		return resultDataList;
	}
	private boolean materialIsConfig(DynamicObject productMaterial) {
		// A material counts as configured only when configproperties is exactly "2".
		return "2".equals(productMaterial.get("configproperties"));
	}
	
	private boolean containSuperBomType(List<Object> bomTypeIDList) {
		QFilter qfilter = new QFilter("id", "in", bomTypeIDList);
		qfilter.and(new QFilter("purpose", "=", "B"));
		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype", "id", new QFilter[] { qfilter });
		return (bomMap != null) && (!bomMap.isEmpty());
	}

	private boolean transactionTypeChkSuperBom(DynamicObject transactionType) {
		// A null transaction type or one with no bomtypes returns false.
		if (transactionType != null) {
			DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				List<Object> pkValues = new ArrayList<>(bomtypes.size());
				for (DynamicObject dyn : bomtypes) {
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				// This is true when at least one listed BOM type has purpose "B".
				if (containSuperBomType(pkValues)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isConfigBomInterface(Long transactionTypeId, Long materialId, Long configcodeId) {
		// The checks run cheapest first: without a config code, no material or transaction type is
		// loaded.
		if (PlatformUtils.isNullLong(configcodeId))
			return false;
		DynamicObject material = getMaterialDy(materialId);
		if (!materialIsConfig(material))
			return false;
		DynamicObject transactionType = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeId);
		if (transactionTypeChkSuperBom(transactionType)) {
			return true;
		}
		return false;
	}
	public static Map<String, Object> convertMap(Map<String, Object> dataMap){
		Map<String, Object> convertDataMap = new HashMap<>(128);
		convertDataMap.put("ordertype", dataMap.get("ordertype"));
		convertDataMap.put("stockid", PlatformUtils.getLongValue(dataMap, "stockid"));
		convertDataMap.put("stockentryid", PlatformUtils.getLongValue(dataMap, "stockentryid"));
		BigDecimal newfz = PlatformUtils.getBigDecimalValue(dataMap, "qtynumerator");
		BigDecimal newfm = PlatformUtils.getBigDecimalValue(dataMap, "qtydenominator");
		String changeType = PlatformUtils.getStringValue(dataMap, "changetype");
		// Only change type "C" maps to "A". Every other value, including null, becomes "B".
		convertDataMap.put("changeType", "B");
		if("C".equals(changeType)){
			convertDataMap.put("changeType", "A");
		}
		convertDataMap.put("materialmftid", dataMap.get("material"));
		convertDataMap.put("materialid", dataMap.get("materialmasterid"));
		convertDataMap.put("ecobillno", dataMap.get("ecochangebillno"));
		convertDataMap.put("qtynumerator", newfz);
		convertDataMap.put("qtydenominator", newfm);
		convertDataMap.put("qtytype", dataMap.get("entryqtytype"));
		convertDataMap.put("scraprate", dataMap.get("scraprate"));
		convertDataMap.put("fixscrap", dataMap.get("fixscrap"));
		convertDataMap.put("isjumplevel", dataMap.get("isjumplevel"));
		convertDataMap.put("bomentryid", dataMap.get("bomentryid"));
		convertDataMap.put("parentmaterial", dataMap.get("parentmaterial"));
		convertDataMap.put("childbomid", dataMap.get("childbomid"));
		convertDataMap.put("entryconfiguredcode", dataMap.get("configuredcode"));
		Long workStationId = PlatformUtils.getLongValue(dataMap, "bomworkstation");
		Long workCenterId = PlatformUtils.getLongValue(dataMap, "bomworkcenter");
		// The plain workcenter is used only when the BOM row has neither a workstation nor a
		// workcenter.
		if(PlatformUtils.isNullLong(workStationId) && PlatformUtils.isNullLong(workCenterId)){
			workCenterId = PlatformUtils.getLongValue(dataMap, "workcenter");
		}
		convertDataMap.put("workcenterId", workCenterId);
		convertDataMap.put("workStationId", workStationId);
		convertDataMap.put("bomreversion", dataMap.get("bomchildversion"));
		convertDataMap.put("childauxpropertyid", dataMap.get("auxproperties"));
		convertDataMap.put("pstockentryid", dataMap.get("pstockentryid"));
		
		
		convertDataMap.put("ecobomentryid", dataMap.get("ecobomentryid"));
		convertDataMap.put("samebatchid", dataMap.get("samebatchid"));
		return convertDataMap;
	}
	public Map<String, Object> autoCreateStockChange(Set<Long> allChildBomIdSet,Set<Long> allEcoBillIdSet,Set<Long> allEcoBomEntryIdSet,String srcType) {
		Map<String, Object> allResultMap = new HashMap<>(16);
		// The lock flag has to be set before the cache is initialised and before any data is
		// gathered, because locks are taken while the rows are built.
		setIsAddMutexLock(isWithLockMutex(srcType));
		initAddMutexLockCache();
		try {
			List<Map<String, Object>> gridDataList = genDiffStockData(allChildBomIdSet, allEcoBillIdSet,allEcoBomEntryIdSet,null);
			// If any lock failed, the call returns only the collected lock errors, and no effect
			// order or downstream bill is created.
			if(allMutexLockErrors.length()>0){
				allResultMap.put("errormsg", allMutexLockErrors.toString());
				return allResultMap;
			}
			int allSize = gridDataList.size();
			List<Map<String, Object>> listData = new ArrayList<>(allSize);
			listData = gridDataList;
			log.info("------GetEcoEffectOrderBusiness----autoCreateStockChange------listData.size = " + listData.size());
			List<List<Map<String, Object>>> splitList = splitEffectOrderData(listData);
			for(int i=0;i<splitList.size();i++){
				List<Map<String, Object>> subList = splitList.get(i);
				Map<String, Object> resultMap = new HashMap<>(16);
				AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
				List<Object> resultList = addBusiness.addData(subList,"A");
				if(resultList!=null && !resultList.isEmpty()){
					// Each batch gets its own AddEffectOrderBillBusiness. If downstream generation
					// or the auto submit and audit throws, only that batch's downstream data is
					// deleted and its message recorded, and the remaining batches still run.
					try{
						// 生成下游单据
						resultMap = addBusiness.genNextBillData(resultList,"A");
						// 委外单自动提交审核
						submitAndAuditXStock(resultMap);
					}catch(Exception e){
						log.error(e);
						addBusiness.deleteNextBillData(resultList);
						resultMap.put("errormsg", e.getMessage());
					}
				}
				mergeMap(allResultMap, resultMap);
			}
			// This runs after every batch is merged, so allSize ends as the total row count from
			// genDiffStockData.
			allResultMap.put("allSize", allSize);
			return allResultMap;
		} finally {
			// The finally block runs on every path, including the early return on lock errors, so
			// each lock this call took is released and the lock flag and cache are reset before
			// the next caller.
			OrderMutexLockUtils.clearAllLocks(getAllMutexLockSuccessIds(), "A");
			initAddMutexLockCache();
			setIsAddMutexLock(Boolean.FALSE);
		}
	}
	public void mergeMap(Map<String, Object> allResultMap, Map<String, Object> resultMap) {
		String errormsg = resultMap.get("errormsg")==null?"":resultMap.get("errormsg").toString();
		mergeMsgString(errormsg, allResultMap);
		List<Object> xstockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> xstockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");
		List<Object> stockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_pom");
		List<Object> stockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_om");	
		// A missing allSize counts as 0.
		int allSize2 = resultMap.get("allSize")==null?0:Integer.parseInt(resultMap.get("allSize").toString());
		
		List<Object> xstockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_pom");
		List<Object> xstockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "xstockids_om");
		List<Object> stockids_pom = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_pom");
		List<Object> stockids_om = PlatformUtils.getPkIdsFromMap(allResultMap, "stockids_om");
		int allSize = allResultMap.get("allSize")==null?0:Integer.parseInt(allResultMap.get("allSize").toString());
		
		List<Object> xstockids_pomAll = mergeList(xstockids_pom,xstockids_pom2);
		List<Object> xstockids_omAll = mergeList(xstockids_om,xstockids_om2);
		List<Object> stockids_pomAll = mergeList(stockids_pom,stockids_pom2);
		List<Object> stockids_omAll = mergeList(stockids_om, stockids_om2);
		allResultMap.put("xstockids_pom", xstockids_pomAll);
		allResultMap.put("xstockids_om", xstockids_omAll);
		allResultMap.put("stockids_pom", stockids_pomAll);
		allResultMap.put("stockids_om", stockids_omAll);
		
		allSize += allSize2;
		// successSize counts the ids in the four merged lists. For example, with allSize 10 and
		// lists of sizes 3, 0, 4 and 1, successSize is 8 and unSuccessSize is 2.
		int successSize = (xstockids_pomAll==null?0:xstockids_pomAll.size()) + (xstockids_omAll==null?0:xstockids_omAll.size()) 
				+ (stockids_pomAll==null?0:stockids_pomAll.size())+ (stockids_omAll==null?0:stockids_omAll.size());
		allResultMap.put("allSize", allSize);
		allResultMap.put("successSize", successSize);
		allResultMap.put("unSuccessSize", allSize - successSize);
	}
	// 查询当前ECO子项物料版本影响的所有ECO影响单及影响子件（谨慎使用）
	public Map<String,Set<Long>> getEffectAllData(Set<Long> ecoBomEntryIdSet,boolean isAll,boolean isShowUnAudit){
		Set<Long> allEntryIdSet = ecoBomEntryIdSet;
		if(isAll){
			// When isAll is true, the given entries are expanded through EcoUtils before the
			// query.
			allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
		}
		// An empty or null entry set returns an empty map with none of the three keys.
		if(allEntryIdSet==null || allEntryIdSet.isEmpty()){
			return new HashMap<>(16);
		}
		// 当前ECO子项的所有父项变更引用的子项变更单据id和子项id
		Set<Long> childBomIdSet = new HashSet<>(16);
		Set<Long> ecoBillIdSet = new HashSet<>(16);
		Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",d2.fentryid as fecobomentryid ");
		sb.append(",d.fbomid as fbomid ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fentryid",allEntryIdSet.toArray());
		// Status 'C' is required only when unaudited bills are hidden. Entry version control 'A'
		// is always required.
		if (!isShowUnAudit) {
			sb.append(" and h.fbillstatus = 'C' ");// 已审核
		}
		sb.append(" and d.fentryversioncontrol = 'A'  ");
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
				// The three sets remove duplicates across rows, so each id appears once however
				// many rows reference it.
				childBomIdSet.add(fbomid);
				ecoBillIdSet.add(ecobillid);
				allEcoBomEntryIdSet.add(fecobomentryid);
			}
		}
		Map<String, Set<Long>> dataMap = new HashMap<>(16);
		dataMap.put("ecoBillIdSet", ecoBillIdSet);
		dataMap.put("childBomIdSet", childBomIdSet);
		dataMap.put("allEcoBomEntryIdSet", allEcoBomEntryIdSet);
		return dataMap;
	}
	
}
