package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	private List<DynamicObject> initMftBomEntryFeatureData(DynamicObject bomentry, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Date expandBomDate, DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore) {

		List<DynamicObject> bomentryList = new ArrayList<DynamicObject>(16);

		// Non-"B" entries with no characteristic rule on either the current entry or its earlier
		// version are returned as they are, without any BOM expansion.
		if (!"B".equals(bomentry.getString("entrytype"))) {
			boolean existCharaRulenoA = isCharaRuleno(charaRuleMap, bomentry.getLong("id"));
			boolean existCharaRulenoB = false;
			if (bomentryBefore != null) {
				existCharaRulenoB = isCharaRuleno(charaRuleMap, bomentryBefore.getLong("id"));
			}
			if (!existCharaRulenoA && !existCharaRulenoB) {
				bomentryList.add(bomentry);
				return bomentryList;
			}
		}

		// The expansion is matched on "entryid", while the characteristic-rule check above uses
		// "id".
		Long initBomEntryId = bomentry.getLong("entryid");
		List<BomBaseData> bbdList = null;
		Long transactionType = getLongValue(refStockDataMap, "transactiontypeid");
		Long configeCodeId = getLongValue(refStockDataMap, "configuredcode");
		Long productMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		Long routingId = getLongValue(refStockDataMap, "processroute");
		String orderNo = getStringValue(refStockDataMap, "orderno");

		// Outside the config-BOM case nothing is added, so a "B" entry or a rule-bound entry comes
		// back as an empty list.
		if (isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId)) {

			log.info("getAddDataStock,initMftBomEntryFeatureData,isConfigBomInterface");

			Long productOrgId = getLongValue(refStockDataMap, "org");

			JSONObject configCodeJs = new JSONObject();
			// The expansion takes a map from the configured code id to the routing id, with both
			// as strings.
			configCodeJs.put(String.valueOf(configeCodeId), String.valueOf(routingId));

			BigDecimal qty = getBigDecimalValue(refStockDataMap, "qty");

			bbdList = expandConfigBom(configCodeJs, productMaterialMasterId, expandBomDate, qty, bomResultCacheMap,
					productMaterialMasterId, productOrgId, false);

			if (isShowDetialLog()) {
				LogUtils.genLogs55(logs, configeCodeId, productMaterialMasterId, transactionType, qty, routingId, bbdList,
						productOrgId, expandBomDate, "initMftBomEntryFeatureData");
			}

			if (!PlatformUtils.isNullList(bbdList)) {
				int size = bbdList.size();
				for (int i = 0; i < size; i++) {
					BomBaseData bbd = bbdList.get(i);

					Long bomEntryId = bbd.getBomEntryId();
					// Only expanded lines from this same BOM entry are kept, and each match
					// becomes one split entry.
					if (bomEntryId.equals(initBomEntryId)) {
						Long materialMasterId = bbd.getMaterilID();
						DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialMasterId);
						// The material is set on the result of copyDynamicObject, not on bomentry,
						// so one entry can yield several entries with different materials.
						DynamicObject splitBomentry = PlatformUtils.copyDynamicObject(bomentry);
						reSetBomEntryMaterial(splitBomentry, mft, materialMasterId);
						bomentryList.add(splitBomentry);
					}
				}
			}

		} else {

			if (isShowDetialLog()) {
				LogUtils.genLogs9(logs, refStockDataMap);
			}

			log.error("getAddDataStock,initMftBomEntryFeatureData,orderNo = " + orderNo + ",is not ConfigBomInterface,data error ");

		}

		// Any entry still missing its production material or its master material aborts the whole
		// call with a KDBizException.
		if (!bomentryList.isEmpty()) {
			for (int i = 0; i < bomentryList.size(); i++) {
				DynamicObject cb = bomentryList.get(i);
				Long materialMftId = getLongId(cb, "entrymaterial");
				Long materialId = getLongId(cb, "entrymaterialid");
				if (PlatformUtils.isNullLong(materialMftId) || PlatformUtils.isNullLong(materialId)) {
					log.info("getAddDataStock,initMftBomEntryFeatureData,material is null,not find");
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialmft=" + cb.get("entrymaterial"));
					log.info("getAddDataStock,initMftBomEntryFeatureData,materialid=" + cb.get("entrymaterialid"));
					throw new KDBizException(new ErrorCode("initMftBomEntryFeatureData",
							String.format(ResManager.loadKDString("BOM“%1$s”下的组件分录序号“%2$s”为选项件，在工单“%3$s”下无法匹配到准确的物料信息及物料生产信息。",
									"GetEcoEffectOrderBusiness_17", "mmc-pdm-business", new Object[0]),
									childBom.getString("number"), cb.get("entryseq"), orderNo)),
							new Object[] {});
				}
			}
		}

		if (isShowDetialLog()) {
			LogUtils.genLogs10(logs, bomentryList, bomentry);
		}

		return bomentryList;
	}

	/**
	 * The mft object must carry "mftunit", and all four material fields are taken together from
	 * the same mft row.
	 */
	private void reSetBomEntryMaterial(DynamicObject bomentry, DynamicObject mft, Long matserid) {

		bomentry.set("entrymaterial", mft.getLong("id"));
		bomentry.set("entrymaterialid", matserid);
		bomentry.set("entrymaterialattr", mft.getString("materialattr"));
		bomentry.set("entryunit", mft.getDynamicObject("mftunit").getLong("id"));

	}

	/**
	 * Grouping by bill id and child BOM keeps only the largest entry id, so each (bill, child BOM)
	 * pair yields one entry id.
	 */
	private List<Long> transIdQFilter(QFilter oldQFilter, String entityName) {

		long startTime = System.currentTimeMillis();

		String selectProperties = "id,stockentry.id entryid,stockentry.childbomid childbomid";
		String[] groups = new String[] { "id", "childbomid" };

		List<Long> entryIdList = new ArrayList<>(64);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("transIdQFilter"), entityName, selectProperties,
				new QFilter[] { oldQFilter }, "").groupBy(groups).max("entryid").finish();) {
			while (dataSet.hasNext()) {
				Row arow = dataSet.next();
				entryIdList.add(arow.getLong("entryid"));
			}
		}
		long enddate = (System.currentTimeMillis() - startTime);

		log.info("getPomMftStockDataSet,cost:" + enddate + "ms,entryIdList.size=" + entryIdList.size());

		return entryIdList;
	}

	public Map<String, Object> submitAndAuditXStock(Map<String, Object> resultMap) {

		// With auto-submit off, resultMap is returned untouched and no bill is submitted.
		if (!isAutoSubmit()) {
			return resultMap;
		}

		List<Object> savePomSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> saveOmSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");

		// submitAndAudit
		Map<String, Object> pomMap = submitAndAuditXBill(savePomSuccessPkIds, "pom_xmftstock");
		setReturnMap(resultMap, pomMap);

		Map<String, Object> omMap = submitAndAuditXBill(saveOmSuccessPkIds, "om_xmftstock");
		setReturnMap(resultMap, omMap);

		return resultMap;
	}

	private void getChilidBomMap(Set<Long> childBomIdSet, QFilter otherFilter, DynamicObject filterObj, Map<Long, Set<Long>> childMap) {

		// An empty or null id set returns at once and leaves childMap unchanged.
		if (PlatformUtils.isNullSet(childBomIdSet)) {
			return;
		}

		Map<Long, Set<Long>> bomMap = new HashMap<Long, Set<Long>>(childBomIdSet.size());

		// init childMap
		for (Long childbomid : childBomIdSet) {
			addLongDataToMap(childMap, childbomid, childbomid);
		}

		String selectProperties = "stockentry.childbomid as childbomid,bomid as bomid";
		QFilter qFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
		if (otherFilter != null) {
			qFilter.and(otherFilter);
		}
		long startTime = System.currentTimeMillis();

		qFilter.and(getCommonQuery(filterObj));

		String[] groups = new String[] { "bomid", "childbomid" };

		// The primary key of filterObj's "objectentity" must be the entity number string of the
		// stock bill to query.
		String stockEntityNumber = (String) filterObj.getDynamicObject("objectentity").getPkValue();
		try (DataSet omMftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getChilidBomMap"), stockEntityNumber,
				selectProperties, new QFilter[] { qFilter }, "").groupBy(groups).finish();) {
			while (omMftstockDataSet.hasNext()) {
				Row arow = omMftstockDataSet.next();
				Long bomId = arow.getLong("bomid");
				Long childbomid = arow.getLong("childbomid");
				addLongDataToMap(bomMap, bomId, childbomid);
			}
		}
		long enddate = (System.currentTimeMillis() - startTime);

		log.info("getChilidBomMap,getStockDatacost:" + enddate + "ms,qFilter=" + qFilter.toString() + ",stockEntityNumber=" + stockEntityNumber);

	}

	/**
	 * True when the two sets share at least one id; setA and setB are not changed.
	 */
	private boolean isUnionSet(Set<Long> setA, Set<Long> setB) {

		HashSet<Long> resSet = new HashSet<Long>(16);
		resSet.addAll(setA);
		resSet.retainAll(setB);

		if (resSet.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns null when no row matches the given entry ids.
	 */
	public Date getMinActTime(Set<Long> allEcoBomEntryIdSet) {

		Date minDate = null;

		SqlBuilder sb = new SqlBuilder();

		sb.append(" select", new Object[0]);
		sb.append(" facttime ", new Object[0]);
		sb.append(" from t_fmm_ecobomentry a ", new Object[0]);
		sb.append(" where  ", new Object[0]);
		sb.appendIn("a.fentryid", allEcoBomEntryIdSet.toArray());

		try (DataSet ds = DB.queryDataSet(GetEcoEffectOrderBusiness.class.getName() + "_getMinActTime", scmDBRoute, sb);) {
			for (Row row : ds) {
				Date acttime = row.getDate("facttime");
				if (minDate == null || minDate.after(acttime)) {
					minDate = acttime;
				}
			}
		}

		return minDate;
	}

	/**
	 * The min and max action times stay null when no rows are found. The id list keeps the row
	 * order of getSortEcoBomData and keeps duplicates, while the sets drop them.
	 */
	public Map<String, Object> getBomIdSetByEco(Set<Long> allEcoBomEntryIdSet) {

		Date minDate = null;
		Date maxDate = null;

		Map<String, Object> dataMap = new HashMap<String, Object>(16);
		Set<Long> bomIdset = new HashSet<Long>(16);
		Set<Long> pentryIdSet = new HashSet<Long>(16);

		List<Long> sortEcoBomEntryIdList = new ArrayList<Long>(allEcoBomEntryIdSet.size());

		try (DataSet ds = getSortEcoBomData(allEcoBomEntryIdSet);) {
			for (Row row : ds) {

				Date acttime = row.getDate("facttime");
				if (minDate == null || minDate.after(acttime)) {
					minDate = acttime;
				}
				if (maxDate == null || maxDate.before(acttime)) {
					maxDate = acttime;
				}
				bomIdset.add(row.getLong("fbomid"));

				sortEcoBomEntryIdList.add(row.getLong("fecobomentryid"));
				
				pentryIdSet.add(row.getLong("fpentryid"));

			}
		}

		dataMap.put("pentryIdSet", pentryIdSet);
		dataMap.put("minacttime", minDate);
		dataMap.put("maxacttime", maxDate);
		dataMap.put("bomidset", bomIdset);
		dataMap.put("sortecobomentryidlist", sortEcoBomEntryIdList);

		return dataMap;
	}

	/**
	 * Produces the same key for equal sets in any order. For example, {5, 3, 5} gives "3_5_", and
	 * an empty set gives "".
	 */
	public String getKeyString(Set<Long> set) {

		// 去重，并自动排序
		TreeSet<Long> ts = new TreeSet<Long>(set);
		// 获取此treeSet定制的比较器
		ts.comparator();
		StringBuilder sb = new StringBuilder();
		for (Long id : ts) {
			sb.append(id).append("_");
		}

		return sb.toString();

	}

	/**
	 * Merges, in place, the parent sets of child BOMs that share a parent, then numbers each child
	 * by the hash of its sorted set. For example, child 10 with {1,2} and child 20 with {2,3} both
	 * end with {1,2,3} and the key of "1_2_3_". The value sets inside childMap are changed by this
	 * call.
	 */
	public Map<Long, Integer> initBomSetGroup(Map<Long, Set<Long>> childMap) {

		Map<Long, Integer> keyMap = new HashMap<Long, Integer>(childMap.size());

		Iterator<Map.Entry<Long, Set<Long>>> it = childMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Set<Long>> entrys = it.next();
			Long childBomIdA = entrys.getKey();
			Set<Long> parentBomSetA = entrys.getValue();
			
			Iterator<Map.Entry<Long, Set<Long>>> mapItB = childMap.entrySet().iterator();
			while (mapItB.hasNext()) {
				Map.Entry<Long, Set<Long>> entrys2 = mapItB.next();
				Long childBomIdB = entrys2.getKey();
				if (childBomIdB.equals(childBomIdA)) {
					continue;
				}

				Set<Long> parentBomSetB = entrys2.getValue();

				if (isUnionSet(parentBomSetA, parentBomSetB)) {
					parentBomSetA.addAll(parentBomSetB);
				}
			}
		}

		Iterator<Map.Entry<Long, Set<Long>>> it2nd = childMap.entrySet().iterator();
		while (it2nd.hasNext()) {
			Map.Entry<Long, Set<Long>> entrys = it2nd.next();
			Long childBomId = entrys.getKey();
			Set<Long> parentBomSet = entrys.getValue();

			String keyString = getKeyString(parentBomSet);
			keyMap.put(childBomId, keyString.hashCode());

			log.info("----GetEcoEffectOrderBusiness-----initBomSetGroup--------childBomId:" + childBomId + ",keyString=" + keyString);

		}

		return keyMap;
	}

	public List<DynamicObject> getFeatureMaterialBomEntryList(Map<String, List<DynamicObject>> cacheMap,  DynamicObject bomentry,
			Map<String, Object> stockDataMap, Map<String, String> bomResultCacheMap, Date expandBomDate,
			DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore, Long materialId) {

		// When a material is given, the passed bomentry itself is rewritten and the cache is
		// bypassed.
		if (!PlatformUtils.isNullLong(materialId)) {
			List<DynamicObject> bomEntryList = new ArrayList<DynamicObject>(16);
			Long productOrgId = getLongValue(stockDataMap, "org");
			DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialId);
			reSetBomEntryMaterial(bomentry, mft, materialId);
			bomEntryList.add(bomentry);
			return bomEntryList;
		}

		Long stockId = getLongValue(stockDataMap, "id");
		String orderType = getStringValue(stockDataMap, "ordertype");
		// The cache key joins BOM entry id, stock bill id and order type, so the same entry is
		// expanded once for each bill and type.
		String keyString = getUnionString(getUnionString(Long.valueOf(bomentry.getLong("entryid")), stockId), orderType);
		List<DynamicObject> bomEntryList = cacheMap.get(keyString);
		if (bomEntryList == null) {

			bomEntryList = initMftBomEntryFeatureData(bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom,
					charaRuleMap,bomentryBefore);

			if (bomEntryList == null) {
				bomEntryList = new ArrayList<DynamicObject>(16);
			}
			// Empty results are cached too, so a later call does not repeat the expansion.
			cacheMap.put(keyString, bomEntryList);
		}

		return bomEntryList;
	}

	public Set<Long> getBomEntryFeatureMaterialSet(List<DynamicObject> bomEntryList) {

		Set<Long> materialIdSet = new HashSet<Long>(bomEntryList.size());

		for (DynamicObject bomentry : bomEntryList) {
			materialIdSet.add(getLongId(bomentry, "entrymaterialid"));
		}

		return materialIdSet;
	}

	public List<Map<String, Object>> filterStockListByMaterial(List<Map<String, Object>> stockDataList, Long materialMasterId,
			boolean isMulMaterial) {

		// Filtering happens only in the multi-material case; otherwise the same list instance is
		// returned.
		if (isMulMaterial && !PlatformUtils.isNullList(stockDataList)) {

			int size = stockDataList.size();
			List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>(size);
			for (int i = 0; i < size; i++) {
				Map<String, Object> stockDataMap = stockDataList.get(i);

				Long stockMaterialMasterId = getLongValue(stockDataMap, "stockentry.materielmasterid");
				if (stockMaterialMasterId.equals(materialMasterId)) {
					filterList.add(stockDataMap);
				}
			}
			return filterList;

		} else {
			return stockDataList;
		}
	}

	/**
	 * True when the stock entry or the later BOM entry is marked jump-level.
	 */
	public boolean isConvertXN(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {

		boolean isJumpLevel = getBooleanValue(stockDataMap, "stockentry.isjumplevel");
		if (isJumpLevel) {
			return isJumpLevel;
		}

		boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");
		return isJumpLevel2;
	}

	/**
	 * True only when the entry goes from jump-level to not jump-level.
	 */
	public boolean isConvertUnXN(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {

		boolean isJumpLevel = ecoBomEntry.getBoolean("entryisjumplevel");

		boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");

		return isJumpLevel && !isJumpLevel2;
	}

	/**
	 * Expansion is needed for "B" entries, for entries with a characteristic rule before or after,
	 * or when the later entry is jump-level.
	 */
	public boolean needExpandBom(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter, Map<Long, Boolean> charaRuleMap) {

		String entryType = bomEntryBefore.getString("entrytype");

		if ("B".equals(entryType)) {
			return true;
		}

		Long bomentryId = bomEntryBefore.getLong("entryid");

		if (isCharaRuleno(charaRuleMap, bomentryId)) {
			return true;
		}

		if (bomEntryAfter != null) {
			bomentryId = bomEntryAfter.getLong("entryid");

			if (isCharaRuleno(charaRuleMap, bomentryId)) {
				return true;
			}

			if (bomEntryAfter.getBoolean("entryisjumplevel")) {
				return true;
			}

		}

		return false;

	}

	/**
	 * Repeated parent stock entry ids collapse into one.
	 */
	public Set<Long> getPStockEntryIdSet(List<Map<String, Object>> stockDataList) {

		Set<Long> pstockEntryIdSet = new HashSet<Long>(16);
		int size = stockDataList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long pstockEntryId = getLongValue(stockDataMap, "stockentry.pstockentryid");
			pstockEntryIdSet.add(pstockEntryId);
		}

		return pstockEntryIdSet;

	}

	public boolean isConfigBom(Map<String, Object> stockDataMap) {
		Long transactionType = getLongValue(stockDataMap, "transactiontypeid");
		Long configeCodeId = getLongValue(stockDataMap, "configuredcode");
		Long productMaterialMasterId = getLongValue(stockDataMap, "productmasterid");
		return isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId);
	}

	public List<BomBaseData> getBomExpandBbdList(boolean isConfigBom, Map<String, Object> stockDataMap, Date expandBomDate,
			Map<String, String> bomResultCacheMap, DynamicObject bomentry, Long pMaterialMasterId, boolean includeParent) {

		List<BomBaseData> bbdList = null;

		Long routingId = getLongValue(stockDataMap, "processroute");
		Long configeCodeId = getLongValue(stockDataMap, "configuredcode");
		BigDecimal qty = getBigDecimalValue(stockDataMap, "qty");
		Long transactionType = getLongValue(stockDataMap, "transactiontypeid");

		log.info("getAddDataStock,isNewBomExpandInterface");

		Long bomId = getLongValue(stockDataMap, "bomid");
		Long productOrgId = getLongValue(stockDataMap, "org");
		Long materialMasterId = getLongValue(stockDataMap, "productmasterid");

		// When no parent material is passed, the material of bomentry is used instead.
		if (bomentry != null && PlatformUtils.isNullLong(pMaterialMasterId)) {
			pMaterialMasterId = getLongId(bomentry, "entrymaterialid");
		}

		bbdList = expandMulTypeBom(bomId, productOrgId, qty, expandBomDate, "E", routingId, materialMasterId, configeCodeId,
				transactionType, pMaterialMasterId, bomResultCacheMap);

		if (isShowDetialLog()) {
			LogUtils.genLogs17(logs, configeCodeId, materialMasterId, transactionType, qty, routingId, bbdList, productOrgId,
					pMaterialMasterId, includeParent, expandBomDate, bomId);
		}

		return bbdList;
	}
}
