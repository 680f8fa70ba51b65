package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * @description 变更单经过筛选后的数据
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	/**
	 * Holds the ECN_ExpandBomTimeMode parameter once read; an empty value means it has not been
	 * read yet.
	 */
	private String EXPANDBOMTIMEMODE = "";

	/**
	 * 过滤再次获取变更影响单据号
	 * 
	 * @param ecoBomEntry
	 */
	private List<Map<String, Object>> filterCurrentList(List<Map<String, Object>> stockDataList, Long bomId,
			Set<Long> currentBomentryIdset, DynamicObject ecoBomEntry, DynamicObject filterObj, boolean isZero) {
		List<Map<String, Object>> currentStockDataList = new ArrayList<>(stockDataList.size());
		Set<String> stockSet = new HashSet<>(stockDataList.size());
		Set<String> stockEntrySet = new HashSet<>(stockDataList.size());

		// Computed once per call because it depends only on the filter; null switches modes B and
		// C to their forms without a lower bound.
		Date minActtime = getMinDateByDelay(filterObj, null);

		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockData = stockDataList.get(i);
			// With isZero set and an id set given, only rows whose quantity numerator is exactly
			// zero go on; a null set turns this filter off.
			if (isZero && currentBomentryIdset != null
					&& getBigDecimalValue(stockData, "stockentry.qtynumerator").compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}

			// The date check runs before any key is recorded, so a row rejected by date does not
			// block a later row of the same order.
			if (!isDateMatch(stockData, ecoBomEntry, filterObj, minActtime)) {
				if (isShowDetialLog()) {
					LogUtils.genLogs94(logs, filterObj, stockData, ecoBomEntry);
				}
				continue;
			}
			Long childBomId = getLongValue(stockData, "stockentry.childbomid");
			Long bomEntryId = getLongValue(stockData, "stockentry.bomentryid");
			Long stockId = getLongValue(stockData, "id");
			Long stockEntryId = getLongValue(stockData, "stockentry");
			String orderType = getStringValue(stockData, "ordertype");
			boolean isMatch = true;
			boolean isSameBom = childBomId.equals(bomId);
			// Rows repeating the same stock, order type and stock entry are dropped here; isMatch
			// stays true for them, so they produce no mismatch log.
			if (isSameBom && stockEntrySet.add(stockId + "_" + orderType + "_" + stockEntryId)) {
				// With no bom entry ids, at most one row per stock id and order type is kept: the
				// first that passes the formula. Later rows of that order are not evaluated.
				if (PlatformUtils.isNullSet(currentBomentryIdset)) {
					// 第二层递归单据号区分即可
					if (!stockSet.contains(stockId + "_" + orderType)) {
						isMatch = isMatchStockByEcoBomEntry(stockData, ecoBomEntry, filterObj);
						if (isMatch) {
							currentStockDataList.add(stockData);
							stockSet.add(stockId + "_" + orderType);
						}
					}
				} else if (currentBomentryIdset.contains(bomEntryId)) {
					isMatch = isMatchStockByEcoBomEntry(stockData, ecoBomEntry, filterObj);
					if (isMatch) {
						currentStockDataList.add(stockData);
					}

				}
			}
			if (!isMatch) {
				if (isShowDetialLog()) {
					LogUtils.genLogs95(logs, filterObj, stockData, ecoBomEntry);
				}
			}
			// Rows under a different child BOM are never kept; they are only logged.
			if (!isSameBom) {
				if (isShowDetialLog()) {
					LogUtils.genLogs98(logs, filterObj, stockData, ecoBomEntry);
				}
			}
		}
		return currentStockDataList;
	}

	private Set<String> getAddExistsKeySet(List<Map<String, Object>> stockDataList) {
		Set<String> stockEntrySet = new HashSet<>(stockDataList.size());
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockData = stockDataList.get(i);
			Long childBomId = getLongValue(stockData, "stockentry.childbomid");
			Long stockId = getLongValue(stockData, "id");
			String orderType = getStringValue(stockData, "ordertype");
			// The key is stock id, order type and child BOM id; removeExistsStockData must build
			// it the same way or nothing is removed.
			String addKeyString = getUnionString(stockId, orderType, childBomId, "");
			stockEntrySet.add(addKeyString);
		}
		return stockEntrySet;
	}

	private List<Map<String, Object>> removeExistsStockData(List<Map<String, Object>> stockDataList,
			Set<String> existsKeySet) {
		// Returns the given list itself, not a copy, when there are no keys to remove.
		if (PlatformUtils.isNullSet(existsKeySet)) {
			return stockDataList;
		}
		List<Map<String, Object>> newStockDataList = new ArrayList<>(stockDataList.size());
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockData = stockDataList.get(i);
			Long childBomId = getLongValue(stockData, "stockentry.childbomid");
			Long stockId = getLongValue(stockData, "id");
			String orderType = getStringValue(stockData, "ordertype");
			String addKeyString = getUnionString(stockId, orderType, childBomId, "");
			if (!existsKeySet.contains(addKeyString)) {
				newStockDataList.add(stockData);
			}
		}
		return newStockDataList;
	}

	/**
	 * 是否匹配当前规则
	 * 
	 * @param stockData
	 * @param ecoBomEntry
	 * @param filterObj
	 * @return
	 */
	private boolean isMatchStockByEcoBomEntry(Map<String, Object> stockData, DynamicObject ecoBomEntry,
			DynamicObject filterObj) {
		try {
			return EcoFilterFormulaBusiness.getInstance().chkIsMatch(ecoBomEntry, stockData, filterObj);
		} catch (RunFormulaException e) {
			log.error(e);
			String entryMode = ecoBomEntry.getString("entrymode");
			Long ecoBomId = ecoBomEntry.getLong("ecobomid");
			String ecnBillNo = getEcnBillNo(ecoBomId);

			// Formula errors are rethrown as a business error naming the change bill, the entry
			// mode and the stock row, so the faulty formula can be located.
			throw new KDBizException(new ErrorCode("FromaulCheck", String.format(ResManager.loadKDString(
					"工程变更单“%1$s”下行标识“%2$s”与组件清单“%3$s”在进行匹配维度公式校验时出错：%4$s。",
					"GetEcoEffectOrderBusiness_24", "mmc-pdm-business", new Object[] {}), ecnBillNo, entryMode,
					getStockDesc(stockData), e.getMessage())), new Object[0]);
		}

	}


	// 获取工程变更单号
	private String getEcnBillNo(Long ecoBomId) {
		// A fresh cache on every call means nothing is shared between lookups.
		Map<String, Object> cacheMap = new HashMap<>(16);
		return EcoUtils.getEcoBillNo(ecoBomId, cacheMap);
	}

	// 组件清单描述
	private String getStockDesc(Map<String, Object> stocks) {
		return String.format(
				ResManager.loadKDString("组件清单号：%1$s，组件序号：%2$s，组件编码：%3$s",
						"GetEcoEffectOrderBusiness_32", "mmc-pdm-business", new Object[] {}),
				stocks.get("billno"), stocks.get("stockentry.seq"),
				getMaterialNumberById(stocks.get("stockentry.materielmasterid")));
	}

	// 获取主物料编码
	private String getMaterialNumberById(Object materialId) {
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
				"number");
		return material.getString("number");
	}

	/**
	 * 是否日期匹配，新增行按计划开工日期（A）或需求日期（B、C）匹配，修改、删除行按需求日期（A、B、C）匹配
	 * 
	 * @param ecoBomEntry
	 * @param filterObj
	 * @return
	 */
	private boolean isDateMatch(Map<String, Object> stockData, DynamicObject ecoBomEntry, DynamicObject filterObj,
			Date minActtime) {

		Date acttime = ecoBomEntry.getDate("acttime");
		Date demandDate = getDateValue(stockData, "stockentry.demanddate");
		Date planBeginTime = getDateValue(stockData, "orderentryid.planbegintime");
		boolean isAdd = isAddMode(ecoBomEntry);
		if (isAdd) {
			String addMode = filterObj.getString("datematchadd");
			if ("A".equals(addMode)) {
				// Add mode A uses the planned start date, not the demand date: the row matches
				// when acttime is on or before planbegintime.
				return acttime.compareTo(planBeginTime) <= 0;
			}
			if ("B".equals(addMode)) {
				if(minActtime == null) {
					return acttime.compareTo(demandDate) > 0;
				}
				// Mode B keeps demand dates from minActtime inclusive up to acttime exclusive;
				// with minActtime on day 5 and acttime on day 10, demand on days 5 through 9
				// matches and day 10 does not.
				return acttime.compareTo(demandDate) > 0 && minActtime.compareTo(demandDate) <= 0;
			}
			// Mode C without a minActtime, and any other mode value, falls through to the final
			// true, so the row is not filtered by date at all.
			if ("C".equals(addMode)&&minActtime!=null) {
				return minActtime.compareTo(demandDate) <= 0;
			}
		}
		else {
			String editMode = filterObj.getString("datematchedit");
			// Edit and delete rows in mode A compare against the demand date, unlike add rows,
			// which use the planned start date.
			if ("A".equals(editMode)) {
				return acttime.compareTo(demandDate) <= 0;
			}
			if ("B".equals(editMode)) {
				if(minActtime == null) {
					return acttime.compareTo(demandDate) > 0;
				}
				return acttime.compareTo(demandDate) > 0 && minActtime.compareTo(demandDate) <= 0;
			}
			if ("C".equals(editMode)&&minActtime!=null) {
				return minActtime.compareTo(demandDate) <= 0;
			}
		}
		return true;
	}

	// 获取展开BOM匹配日期
	private Date getExpandBomDate(DynamicObject ecoBomEntry, Map<String, Object> stockDataMap) {
		// An empty or null parameter value is not kept, so the parameter is read again on every
		// call.
		if (EXPANDBOMTIMEMODE == null || "".equals(EXPANDBOMTIMEMODE)) {
			EXPANDBOMTIMEMODE = PdmParamSetHelper.getStringParamValue("ECN_ExpandBomTimeMode");
		}
		// B expands by the stock demand date, C by the order's expand-BOM time, and anything else
		// by the change entry's acttime.
		if ("B".equals(EXPANDBOMTIMEMODE)) {
			return getDateValue(stockDataMap, "stockentry.demanddate");
		}
		else if ("C".equals(EXPANDBOMTIMEMODE)) {
			return getDateValue(stockDataMap, "orderentryid.expendbomtime");
		}
		else {
			Date actTime = ecoBomEntry.getDate("acttime");
			return actTime;
		}
	}

	/**
	 * 当单据分录行为新增行时，生成新增变更行数据
	 *
	 * @param stockDataList
	 * @param changeBill
	 * @return
	 */
	private List<Map<String, Object>> getAddDataStock(List<Map<String, Object>> stockDataList,
			Map<Long, DynamicObject> mftBomEntryMap, DynamicObject ecoBomEntry, DynamicObject changeBill,
			Map<Object, DynamicObject> mftBomMap, Map<String, String> xstockMap, Map<String, String> bomResultCacheMap,
			Long parentSameBatchId, Map<Long, List<Map<String, Object>>> wsMap, Map<String, Set<Long>> dataCacheMap,
			Map<Long, Boolean> charaRuleMap, Map<String, List<Map<String, Object>>> pmaterialCacheMap, Long materialId,
			DynamicObject filterObj) {
		Long bomentryId = ecoBomEntry.getLong("bomentry");
		DynamicObject bomentry = mftBomEntryMap.get(bomentryId);
		Long bomMaterialId = getLongId(ecoBomEntry, "entrymaterial");
		// A given materialId overrides the change entry's material for both the validation and the
		// expansion.
		if (!PlatformUtils.isNullLong(materialId)) {
			bomMaterialId = materialId;
		}
		Long featureType = getLongId(ecoBomEntry, "featuretype");
		valideBomEntryExists(bomentry, bomentryId, changeBill, bomMaterialId, featureType);
		Long bomId = bomentry.getLong("bomid");
		DynamicObject childBom = mftBomMap.get(bomId);
		List<Map<String, Object>> refStockDataMapList = new ArrayList<>(stockDataList.size());
		int stockDataSize = stockDataList.size();
		Set<String> stockIdSet = new HashSet<>(stockDataSize);

		// 获取已存在的新增数据，避免重复新增
		Set<String> stockExistAddIdSet = getExistsStockAddData(stockDataList, bomentryId);
		log.info(
				"getAddDataStock+getExistsStockAddData,,stockExistAddIdSet=" + (stockExistAddIdSet == null ? "null"
						: stockExistAddIdSet.toString()));

		Map<String, List<DynamicObject>> bomEntryXXMap = new HashMap<>(16);

		boolean isForward = isForward(filterObj);

		// The first pass only selects reference rows: orders under the changed BOM that have at
		// least one expanded child not yet added and not already in xstockMap.
		for (int i = 0; i < stockDataSize; i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long childBomId = getLongValue(stockDataMap, "stockentry.childbomid");
			if (bomId.equals(childBomId)) {
				Date expandBomDate = getExpandBomDate(ecoBomEntry, stockDataMap);
				Long stockId = getLongValue(stockDataMap, "id");
				String orderType = getStringValue(stockDataMap, "ordertype");
				List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, stockDataMap,
						bomResultCacheMap, expandBomDate, childBom, charaRuleMap, null, materialId);
				if (!PlatformUtils.isNullList(bomEntryList)) {
					for (DynamicObject bomentryData : bomEntryList) {
						Long childMaterialId = getLongId(bomentryData, "entrymaterialid");
						boolean isExistsData = stockExistAddIdSet.contains(stockId + "_" + bomentryId + "_" + orderType + "_" + childMaterialId);
						if (isShowDetialLog()) {
							LogUtils.genLogs4(logs, stockDataMap, bomentryData, isExistsData);
						}
						if (!isExistsData) {
							String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType,
									String.valueOf(bomentryId), String.valueOf(childMaterialId));
							if (xstockMap.containsKey(xStockString)) {
								if (isShowDetialLog()) {
									LogUtils.genLogs5(logs, bomentry, xstockMap.get(xStockString));
								}
								continue;
							}
							// 同一订单同一子BOM到只取一条
							if (stockIdSet.add(orderType + "_" + String.valueOf(stockId))) {
								refStockDataMapList.add(stockDataMap);
							}
						}
					}

				}
			}
		}
		// Returns a new mutable list when no order qualifies.
		if (refStockDataMapList.isEmpty()) {
			return new ArrayList<>(16);
		}
		stockDataSize = refStockDataMapList.size();
		List<Map<String, Object>> addStockDataList = new ArrayList<>(16);
		Set<String> existsSet = genExistsStockDataSet(stockDataList, 0L, null);
		List<Map<String, Object>> editGridList = new ArrayList<>(16);
		for (int i = 0; i < stockDataSize; i++) {
			Map<String, Object> refStockDataMap = refStockDataMapList.get(i);
			boolean isConfigBom = isConfigBom(refStockDataMap);
			String stockNumber = getStringValue(refStockDataMap, "billno");

			Long sameBatchId = parentSameBatchId;
			// A zero parent batch id gives each reference order its own new batch id; otherwise
			// all rows join the parent's batch.
			if (parentSameBatchId.equals(0L)) {
				sameBatchId = ID.genLongId();
			}

			Date expandBomDate = getExpandBomDate(ecoBomEntry, refStockDataMap);
			// 获取展开BOM后的实体数据list
			List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, refStockDataMap,
					bomResultCacheMap, expandBomDate, childBom, charaRuleMap, null, materialId);
			if (PlatformUtils.isNullList(bomEntryList)) {
				log.info("getAddDataStock,bomEntryList is null ,continue ,stockBillno=" + stockNumber);
				continue;
			}

			for (int p = 0; p < bomEntryList.size(); p++) {
				DynamicObject newBomentry = bomEntryList.get(p);
				// The validity-date check on expanded entries applies only in forward mode.
				if (isForward && !isValidDate(expandBomDate, newBomentry)) {
					if (isShowDetialLog()) {
						LogUtils.genLogs11(logs, expandBomDate, newBomentry);
					}
					continue;
				}
				List<Map<String, Object>> wsList = new ArrayList<>(16);
				List<Map<String, Object>> parentMaterialList = getparentQtyData(getLongId(childBom, "materialid"),
						getLongId(childBom, "version"), getLongId(childBom, "auxproperty"), stockDataList,
						refStockDataMap, bomResultCacheMap, pmaterialCacheMap, null);
				if (PlatformUtils.isNullList(parentMaterialList)) {
					if (isShowDetialLog()) {
						LogUtils.genLogs12(logs, getLongId(childBom, "materialid"), getLongId(childBom, "version"),
								getLongId(childBom, "auxproperty"), refStockDataMap, newBomentry,
								"getAddDataStock.getparentQtyData.parentMaterialList is null");
					}
					continue;
				}
				for (Map<String, Object> parentMaterialMap : parentMaterialList) {
					// 构建新增变更行
					Long pstockEntryId = getLongValue(parentMaterialMap, "stockentry");
					BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "stockentry.qtynumerator");
					BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "stockentry.qtydenominator");
					// A parent numerator of zero or less produces no add line for that parent
					// entry.
					if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {
						if (isShowDetialLog()) {
							LogUtils.genLogs12(logs, getLongId(childBom, "materialid"), getLongId(childBom, "version"),
									getLongId(childBom, "auxproperty"), refStockDataMap, newBomentry,
									"getAddDataStock.getparentQtyData.parentFz <= 0");
						}
						continue;
					}
					List<Map<String, Object>> addStockDataMapList = putAddStockDataMap(refStockDataMap, newBomentry, wsList,
							changeBill, ecoBomEntry, childBom, parentFz, parentFm, addStockDataList, sameBatchId,
							existsSet, pstockEntryId);
					if (PlatformUtils.isNullList(addStockDataMapList)) {
						continue;
					}
					// For jump-level entries the next level is expanded once, from the material of
					// the first generated row, and attached under every generated row.
					if (newBomentry.getBoolean("entryisjumplevel")) {
						Map<String, Object> addStockDataMap = addStockDataMapList.get(0);
						Long pMaterialMasterId = getLongValue(addStockDataMap, "stockentry.materielmasterid");
						List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom, addStockDataMap, expandBomDate,
								bomResultCacheMap, newBomentry, pMaterialMasterId, false);
						if (PlatformUtils.isNullList(bbdList)) {
							continue;
						}
						for (Map<String, Object> pStockDataMap : addStockDataMapList) {
							addBomNextResultToStock(refStockDataMap, bbdList, addStockDataList, pStockDataMap,
									sameBatchId, existsSet, ecoBomEntry, changeBill, filterObj, editGridList);
						}
					}
				}
			}
		}
		// Rows from the jump-level expansion are already grid rows, so they are appended after the
		// conversion instead of being converted.
		List<Map<String, Object>> gridList = convertAddData(addStockDataList, ecoBomEntry, changeBill, filterObj);
		if (!editGridList.isEmpty()) {
			gridList.addAll(editGridList);
		}

		if (isShowDetialLog()) {
			LogUtils.genLogs9(logs, gridList);
		}
		return gridList;
	}

	/**
	 * 将新增的组件清单数据转换为变更行数据
	 * 
	 * @param addStockDataList
	 * @param ecoBomEntry
	 * @param changeBill
	 * @param filterObj
	 * @return
	 */
	private List<Map<String, Object>> convertAddData(List<Map<String, Object>> addStockDataList,
			DynamicObject ecoBomEntry, DynamicObject changeBill, DynamicObject filterObj) {

		List<Map<String, Object>> gridList = new ArrayList<>(addStockDataList.size());

		String changeType = "C";
		for (int i = 0; i < addStockDataList.size(); i++) {
			Map<String, Object> stockDataMap = addStockDataList.get(i);
			Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill,
					null, null, null, changeType,
					getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
					getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"),
					getBigDecimalValue(stockDataMap, "stockentry.standqty"), filterObj);
			
			// Every add line uses change type C and starts from nothing: the before numerator is
			// zero, and the after numerator and denominator take the change values.
			gridMap.put("entryqtynumerator", BigDecimal.ZERO);
			gridMap.put("entryqtynumerator2", gridMap.get("changeqtynumerator"));
			gridMap.put("entryqtydenominator2", gridMap.get("changeqtydenominator"));
			gridList.add(gridMap);

		}
		return gridList;
	}

	private boolean isSameMaterial(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter) {
		String entryType = bomEntryAfter.getString("entrytype");
		// Type A compares material ids; any other entry type compares feature types. The type is
		// read from the after entry only.
		if ("A".equals(entryType)) {
			return getLongId(bomEntryBefore, "entrymaterialid").equals(getLongId(bomEntryAfter, "entrymaterialid"));
		}
		else {
			return getLongId(bomEntryBefore, "featuretype").equals(getLongId(bomEntryAfter, "featuretype"));
		}
	}

}
