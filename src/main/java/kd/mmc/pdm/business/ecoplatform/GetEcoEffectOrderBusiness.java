package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * <b>获取变更影响单</b>
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	private static final int EFFECTORDERBATCHMAXSIZE = 100;

	// 物料清单展开时间模式
	private String EXPANDBOMTIMEMODE = "";

	private static GetEcoEffectOrderBusiness impl = null;

	/**
	 * Lazily creates one shared instance; genDiffStockData resets its per-call state (the time
	 * mode and logs) on each run.
	 */
	public static GetEcoEffectOrderBusiness getInstance() {
		if (impl == null) {
			impl = new GetEcoEffectOrderBusiness();
		}
		return impl;
	}

	/**
	 * 获取变更 影响单据列表数据
	 * 
	 * @param childBomIdSet 子项父BOMID集合
	 * @param ecoBillIdSet  工程变更单ID集合
	 * @param ecoBomEntryIdSet 工程变更单分录ID集合
	 * @param pageCacheOption 分页缓存
	 * @return 源单数据列表
	 */
	public List<Map<String, Object>> genDiffStockData(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet,
			Set<Long> ecoBomEntryIdSet, String pageCacheOption) {
		List<Map<String, Object>> resultList = new ArrayList<>(128);
		// 前置判断
		if (PlatformUtils.isNullSet(childBomIdSet) || PlatformUtils.isNullSet(ecoBillIdSet)
				|| PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
			return resultList;
		}
		// The instance is reused across calls, so the BOM expansion time mode is cleared before
		// each run.
		EXPANDBOMTIMEMODE = null;
		// 重置
		initLogs();
		if (isShowDetialLog()) {
			LogUtils.genLogs0(logs);
		}
		long startTime = System.currentTimeMillis();
		// 1.获取变更影响单配置
		Map<Object, DynamicObject> filterMap = getEcoFilterMap("A");
		// Without an effect-order configuration ("A") there is nothing to query, so an empty list
		// is returned.
		if (filterMap == null || filterMap.isEmpty()) {
			if (isShowDetialLog()) {
				LogUtils.genLogs92(logs);
			}
			return resultList;
		}
		Set<Long> mftBomEntryIdSet = new HashSet<>(16);// 编辑条目分录ID集合
		Set<Long> childMaterialIdSet = new HashSet<>(16);// 子项物料集合
		List<Long> sortEntryIdList = new ArrayList<>(16);// 排序变更分录ID
		Set<String> queryExtFieldSet  = getSrcMatchFieldSet(filterMap);
		// 2.获取工程变更单分录数据
		Map<Long, DynamicObject> ecobomEntryMap = getEcoBomEntryData(ecoBomEntryIdSet, mftBomEntryIdSet,
				childMaterialIdSet, sortEntryIdList, queryExtFieldSet);
		// 3.获取日期范围
		Map<String, Date> minMaxDateMap = getMinMaxActtime(ecobomEntryMap);
		// 变更日期
		Date minActTime = getDate(minMaxDateMap, "min");
		Date maxActTime = getDate(minMaxDateMap, "max");
		// 历史主表变更日期
		Date hisMinActTime = null;
		// 日志打印
		if (isShowDetialLog()) {
			LogUtils.genLogs1(logs, ecobomEntryMap, ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, minActTime,
					maxActTime, hisMinActTime);
		}
		int allCount = 0, indexInt = 0;// 进度条
		// 4.分页缓存，初始化进度信息
		if (!StringUtils.isEmpty(pageCacheOption)) {
			allCount = getAllBillCount(ecobomEntryMap);
			PageCache pageCache = new PageCache(pageCacheOption);
			pageCache.put("dealnum", Integer.toString(allCount));
			pageCache.put("steptitlename", ResManager
					.loadKDString("正在进行数据查询分析。", "GetEcoEffectOrderBusiness_15", "mmc-pdm-business", new Object[0]));
		}
		// 5.根据编辑条目分录ID集合获取，编辑条目的物料清单分录
		Map<Long, DynamicObject> mftBomEntryMap = getMftBomEntryData(mftBomEntryIdSet);
		// 6.根据工程变更单ID获取 工程变更主表数据
		Map<Long, DynamicObject> changeBillMap = getEcoChangeBillData(ecoBillIdSet);
		// 7.获取BOM数据
		Map<Object, DynamicObject> mftBomMap = getMftBomData(childBomIdSet);
		Set<Long> queryDbBomIdSet = new HashSet<>(16);
		Set<Long> queryDbBomEntryIdSet = new HashSet<>(16);
		// 初始化未审核的变更分录
		initUnAuditEntrys(ecobomEntryMap, mftBomEntryMap, changeBillMap);
		// 是否包含反向配置
		boolean hasBackFlow = isContainBackFlow(filterMap);
		// 8.根据排序后的工程变更单分录ID集合，循环获取工程变更分录
		for (Long ecoBomEntryId : sortEntryIdList) {
			// Every id in sortEntryIdList is expected to be a key of ecobomEntryMap; the loop does
			// not check this.
			DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
			Long bomentryId = ecoBomEntry.getLong("bomentry");// 编辑条目分录
			Long ecoBomId = ecoBomEntry.getLong("ecobomid");// 工程变更主表ID
			DynamicObject changeBill = changeBillMap.get(ecoBomId);
			boolean isAuditChangeBill = isAuditStatus(changeBill) ;
			// Only audited bills skip entries with no BOM entry; entries of unaudited bills
			// continue even when bomentry is empty.
			if(isAuditChangeBill) {
				if(PlatformUtils.isNullLong(bomentryId) ) {
					continue;
				}
			}
			DynamicObject bomEntry = mftBomEntryMap.get(bomentryId); // 物料清单分录
			Long bomId = getBomId(changeBill, bomEntry, ecoBomId);
			if(isAuditChangeBill) {
				valideBomEntryExists(bomEntry, bomentryId, changeBill, getLongId(ecoBomEntry, "entrymaterial"), getLongId(ecoBomEntry, "featuretype"));
			}
			// Forward add and reverse disable later match stock rows by BOM with no entry filter
			// (see the null entry sets in step 9.3), so their BOM ids must be queried as well.
			if (isAddMode(ecoBomEntry) || (hasBackFlow && isDisableModifyMode(ecoBomEntry))) {
				// 新增，或含反向配置时的禁用，按BOM反查
				queryDbBomIdSet.add(bomId);
			}
			// 根据条目反查
			queryDbBomEntryIdSet.add(bomentryId);
		}
		// 分页缓存进度
		if (!StringUtils.isEmpty(pageCacheOption)) {
			PageCache pageCache = new PageCache(pageCacheOption);
			pageCache.put("opProgressPro", String.valueOf(0));
			pageCache.put("steptitlename", "");
		}
		Map<Long, Boolean> charaRuleMap = new HashMap<>(16);
		// 特征规则判断
		initCharaRuleno(queryDbBomEntryIdSet, queryDbBomIdSet, charaRuleMap);
		Map<String, List<Map<String, Object>>> pmaterialCacheMap = new HashMap<>(16);
		Map<String, String> bomResultCacheMap = new HashMap<>(16);
		int allStep = ecobomEntryMap.size();
		Map<String, Set<Long>> dataCacheMap = new HashMap<>(16);
		// Progress spans every entry under every configuration. Example: 10 bills and 3
		// configurations give 30, and indexInt 16 shows (15*100)/30 = 50%.
		allCount = allCount * filterMap.size();
		// 9.遍历影响单据查询配置
		for (Map.Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
			DynamicObject filterObj = filters.getValue();
			long loopStartTime = System.currentTimeMillis();
			boolean isForward = isForward(filterObj);
			// 单据实体
			String stockEntityNumber = (String) filterObj.getDynamicObject("objectentity").getPkValue();
			if (isShowDetialLog()) {
				LogUtils.genLogs96(logs, filterObj);
			}
			List<Map<String, Object>> stockDataList = new ArrayList<>(128);
			// 新增单据过滤
			QFilter addOtherFilter = genDateQueryFilter(maxActTime, minActTime, hisMinActTime, filterObj, Boolean.TRUE);
			// 编辑单据过滤
			QFilter editOtherFilter = genDateQueryFilter(maxActTime, minActTime, hisMinActTime, filterObj, Boolean.FALSE);
			List<Map<String, Object>> addStockList = null;
			List<Map<String, Object>> editStockList = null;
			// 9.1根据BOM ID集合查询库存单据
			if (!queryDbBomIdSet.isEmpty()) {
				addStockList = getMftStockDataByBomId(queryDbBomIdSet, addOtherFilter, filterObj);
			}
			// 9.2根据条目ID集合查询库存单据
			if (!queryDbBomEntryIdSet.isEmpty()) {
				editStockList = getMftStockDataByBomEntryId(queryDbBomEntryIdSet, editOtherFilter, filterObj);
			}
			if (!PlatformUtils.isNullList(addStockList)) {
				stockDataList.addAll(addStockList);
			}
			if (!PlatformUtils.isNullList(editStockList)) {
				if (stockDataList.isEmpty()) {
					stockDataList.addAll(editStockList);
				} else {
					// Rows from the BOM-level query win; edit rows are added only when their
					// stockentry is not already present.
					Set<Long> stockEntryIdSet = stockDataList.stream()
							.map(p -> Long.parseLong(p.get("stockentry").toString())).collect(Collectors.toSet());
					for (Map<String, Object> data : editStockList) {
						Long stockEntryId = this.getLongValue(data, "stockentry");
						if (stockEntryIdSet.contains(stockEntryId)) {
							continue;
						}
						stockDataList.add(data);
					}
				}
			}
			if (isShowDetialLog()) {
				LogUtils.genLogs93(logs, filterObj, stockEntityNumber, isForward, addOtherFilter, editOtherFilter,
						queryDbBomIdSet, queryDbBomEntryIdSet, addStockList, editStockList);
			}
			if (PlatformUtils.isNullList(stockDataList)) {
				continue;
			}
			Map<Long, List<Map<String, Object>>> wsMap = new HashMap<>(16);
			// All stock rows for this configuration are locked together. If any lock fails, the
			// locks that were taken are released and the whole configuration is skipped.
			if (isAddMutexLock()) {
				Map<String, Set<Long>> successIdMaps = new HashMap<>(16);
				String lockErrorMsg = OrderMutexLockUtils.addAllLocks(stockDataList, successIdMaps, this.getAddMutexRepeatKeySet(), "A");
				dealMutexLockResult(successIdMaps, lockErrorMsg);
				if (!StringUtils.isEmpty(lockErrorMsg)) {
					// 失败清理锁
					OrderMutexLockUtils.clearAllLocks(successIdMaps, "A");
					log.info("-----genDiffStockData.addMutexLock Failed,数据源="+filterObj.getString("name")+",stockDataList.size="+stockDataList.size()+",lockErrorMsg="+lockErrorMsg );
					continue;
				}
			}
			Map<String, String> xStockMap = getXStockDataMap(stockDataList);
			// 9.3遍历工程变更单分录 如果是修改则展示一条分录
			for (Long ecoBomEntryId : sortEntryIdList) {
				DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
				// After-modify entries are not processed on their own; each one is reached through
				// its before entry at getEcoBomEntryAfter.
				if (isAfterModifyMode(ecoBomEntry) ) {
					continue;
				}
				Long bomentryId = ecoBomEntry.getLong("bomentry");// 编辑条目分录
				if(PlatformUtils.isNullLong(bomentryId)) {
					continue;
				}
				DynamicObject bomEntry = mftBomEntryMap.get(bomentryId); // 物料清单分录
				Long ecoBomId = ecoBomEntry.getLong("ecobomid");
				DynamicObject changeBill = changeBillMap.get(ecoBomId);
				// bomEntry must be present here. For audited bills it was checked by
				// valideBomEntryExists in the first loop.
				Long bomId = bomEntry.getLong("bomid");
				// 进度条
				indexInt++;
				if (!StringUtils.isEmpty(pageCacheOption)) {
					PageCache pageCache = new PageCache(pageCacheOption);
					// The value is capped at 99 so the bar never reads complete while rows are
					// still being built.
					int stepProgress = ((indexInt - 1) * 100 / allCount);
					if(stepProgress>=100) {
						stepProgress = 99;
					}
					pageCache.put("opProgressPro", String.valueOf(stepProgress));
					// A stop request discards all rows gathered so far and returns an empty list.
					if(PlatformUtils.isStop(pageCacheOption)) {
						return new ArrayList<>(16);
					}
				}
				DynamicObject ecoBomEntryAfter = null;// 后置条目
				// Stays 0 when there is no matching after entry. That 0 is still added to the
				// entry id set for edits.
				Long afterBomentryId = 0l;// 变更后物料清单分录Id
				if (isBeforeModifyMode(ecoBomEntry)) {
					ecoBomEntryAfter = getEcoBomEntryAfter(ecobomEntryMap, ecoBomEntry);
					if(ecoBomEntryAfter != null) {
						afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
					}
				}
				// 当前分录的库存单据集合
				List<Map<String, Object>> currentStockDataList = null;
				// 当前条目
				Set<Long> currentBomentryIdset = new HashSet<>(16);
				currentBomentryIdset.add(bomentryId);
				List<Map<String, Object>> currentGridList = null;
				// 变更分录类型+变更方向
				// 新增时类型
				if (isAddMode(ecoBomEntry)) {
					// 变更分录模式：新增
					// 正向
					if (isForward) {
						// 新增 编辑前 禁用 是同一条数据的
						Set<String> existsEditKeySet = null;
						// Stock rows that already reference this entry are shown as edits first,
						// so the same line is not also reported as a new add.
						List<Map<String, Object>> existStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset,
								ecoBomEntry, filterObj, Boolean.TRUE);
						if(!PlatformUtils.isNullList(existStockDataList)) {
							DynamicObject initeEoBomEntry = initBomEntry(ecoBomEntry);
							// The before side is a copy with usage numerator zero, so the row
							// reads as a change from zero usage to the new usage.
							currentGridList = getEditDataStock(existStockDataList, mftBomEntryMap, initeEoBomEntry,
									ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap, dataCacheMap, charaRuleMap, pmaterialCacheMap, filterObj);
							if(!PlatformUtils.isNullList(currentGridList)) {
								// 提前放到集合里面
								resultList.addAll(currentGridList);
							}
							// 获取编辑时相同key集合.
							existsEditKeySet = getAddExistsKeySet(existStockDataList);
							currentGridList = null;
						}
						currentStockDataList = filterCurrentList(stockDataList, bomId, null, ecoBomEntry, filterObj, Boolean.FALSE);
						// Drops BOM-level rows whose keys were already reported as edits above;
						// existsEditKeySet is null when there were none.
						currentStockDataList = removeExistsStockData(currentStockDataList,existsEditKeySet);
						currentGridList = getAddDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, changeBill,
								mftBomMap, xStockMap, bomResultCacheMap, 0l, wsMap,dataCacheMap,charaRuleMap,pmaterialCacheMap,0l,filterObj);
					} else {
						// 新增反向
						currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, ecoBomEntry, filterObj, Boolean.FALSE);
						// 反向去掉新增的部分
						currentGridList = getDisableDataStock(currentStockDataList, bomEntry, ecoBomEntry, changeBill,
								xStockMap, 0l,filterObj);
					}
				}
				// 禁用 变更分录类型:禁用
				else if (isDisableModifyMode(ecoBomEntry)) {
					currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, ecoBomEntry, filterObj, Boolean.FALSE);
					// 禁用正向
					if (isForward) {
						currentGridList = getDisableDataStock(currentStockDataList, bomEntry, ecoBomEntry, changeBill,
								xStockMap, 0l,filterObj);
					} else {
						// 禁用反向，替换+新增
						// 新增 编辑前 禁用 是同一条数据的
						Set<String> existsEditKeySet = null;
						// Reverse disable is treated as a replacement: existing rows become edits
						// from zero, then the remaining BOM rows are added, minus those keys.
						if (!PlatformUtils.isNullList(currentStockDataList)) {
							// 替换的新增部分
							DynamicObject initeEoBomEntry = initBomEntry(ecoBomEntry);
							currentGridList = getEditDataStock(currentStockDataList, mftBomEntryMap, initeEoBomEntry,
									ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap,wsMap,dataCacheMap,
									charaRuleMap,pmaterialCacheMap, filterObj);
							if(!PlatformUtils.isNullList(currentGridList)) {
								// 提前放到集合里面
								resultList.addAll(currentGridList);
							}
							// 获取编辑时相同key集合.
							existsEditKeySet = getAddExistsKeySet(currentStockDataList);
							currentGridList = null;
						}
						currentStockDataList = filterCurrentList(stockDataList, bomId, null, ecoBomEntry, filterObj, Boolean.TRUE);
						if(!PlatformUtils.isNullList(currentStockDataList)) {
							currentStockDataList = removeExistsStockData(currentStockDataList,existsEditKeySet);
							currentGridList = getAddDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, changeBill,
									mftBomMap, xStockMap, bomResultCacheMap, 0l, wsMap,dataCacheMap,charaRuleMap,pmaterialCacheMap,0l,filterObj);
						}
					}
				}
				// 变更分录类型:编辑
				else {
					currentBomentryIdset.add(afterBomentryId);
					currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, ecoBomEntry, filterObj, Boolean.FALSE);
					// 编辑正向
					if (isForward) {
						currentGridList = getEditDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry,
								ecoBomEntryAfter, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap, dataCacheMap,
								charaRuleMap,pmaterialCacheMap, filterObj);
					} else {
						// 编辑反向，变更前后条目对调
						currentGridList = getEditDataStock(currentStockDataList, mftBomEntryMap,ecoBomEntryAfter,
								ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap, dataCacheMap,
								charaRuleMap,pmaterialCacheMap, filterObj);
					}
				}
				if (!PlatformUtils.isNullList(currentGridList)) {
					resultList.addAll(currentGridList);
				}
			}
			if (isShowDetialLog()) {
				LogUtils.genLogs97(logs, filterObj);
			}
			long loopEnddate = System.currentTimeMillis() - loopStartTime;
			log.info("mmc-pdm-genDiffStockData,loopCost:" + loopEnddate + "ms,stockEntityNumber=" + stockEntityNumber
					+ ",isForward=" + isForward + ",sortEntryIdList.size=" + sortEntryIdList.size());
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("mmc-pdm-genDiffStockData,allCost:" + enddate + "ms,resultList.size=" + resultList.size() + ",allStep="
				+ allStep);
		// Deduplicates across all configurations and keeps the first occurrence, so rows added
		// early by the edit paths take priority.
		List<Map<String,Object>> resultAllList =  repeatResultData(resultList);
		if (isShowDetialLog()) {
			LogUtils.genLogs100(logs);
		}
		return resultAllList;
	}
	
	/**
	 * 初始化条目，复制并将用量分子置零
	 * @param entry
	 * @return
	 */
	public DynamicObject initBomEntry(DynamicObject entry) {
		DynamicObject copy = PlatformUtils.copyDynamicObject(entry);
		copy.set("entryqtynumerator", BigDecimal.ZERO);
		return copy;
	}

	/**
	 * 
	 * 以详细日志模式获取库存单据列表
	 * 
	 * @param childBomIdSet 子项父BOMID集合
	 * @param ecoBillIdSet  工程变更单ID集合
	 * @param ecoBomEntryIdSet 工程变更单分录ID集合
	 * @param pageCacheOption 分页缓存
	 * @return 日志内容
	 */
	public String genDiffStockDataWithLog(Set<Long> childBomIdSet, Set<Long> ecoBillIdSet, Set<Long> ecoBomEntryIdSet,
			String pageCacheOption) {
		// Runs with full logging and no mutex locks. Any exception is written into the log text
		// instead of being thrown, and the caller receives only the log.
		setIsShowDetialLog(Boolean.TRUE);
		setIsAddMutexLock(Boolean.FALSE);
		try {
			genDiffStockData(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet, pageCacheOption);
		} catch (Exception e) {
			logs.append(PlatformUtils.getExceptionString(e));
		}
		setIsShowDetialLog(Boolean.FALSE);
		return logs.toString();
	}


	/**
	 * 返回去重后的数据
	 * 
	 * @param resultList
	 * @return
	 */
	private List<Map<String, Object>> repeatResultData(List<Map<String, Object>> resultList) {
		int size = resultList.size();
		Set<String> repeatKeySet = new HashSet<>(size);
		List<Map<String,Object>> repeatResultList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			Map<String,Object> dataMap = resultList.get(i);
			// HashSet.add returns false for a key already seen, so only the first row for each key
			// is kept and the input order is preserved.
			if (repeatKeySet.add(getRepeatKeyString(dataMap))) {
				repeatResultList.add(dataMap);
			}
		}
		if (isShowDetialLog()&&repeatResultList.size() != size) {
			LogUtils.genLogs91(logs, size, repeatResultList.size());
		}
		return repeatResultList;
	}

	/**
	 * Builds stockid_entry_material_changetype_ordertype_ecopentyrid. For changetype "C" the BOM
	 * entry id replaces the stock entry id, so C rows of one stock document on the same BOM entry
	 * collapse to one. Example: stockid 1001 with bomentryid 55 gives "1001_55_...".
	 */
	private String getRepeatKeyString(Map<String, Object> dataMap) {
		StringBuilder sf = new StringBuilder();
		sf.append(this.getLongValue(dataMap, "stockid"));
		sf.append("_");
		if ("C".equals(getStringValue(dataMap, "changetype"))) {
			sf.append(this.getLongValue(dataMap, "bomentryid"));
		} else {
			sf.append(this.getLongValue(dataMap, "stockentryid"));
		}
		sf.append("_");
		sf.append(getStringValue(dataMap, "materialmasterid"));
		sf.append("_");
		sf.append(getStringValue(dataMap, "changetype"));
		sf.append("_");
		sf.append(getStringValue(dataMap, "ordertype"));
		sf.append("_");
		sf.append(getLongValue(dataMap, "ecopentyrid"));
		return sf.toString();
	}

	
}
