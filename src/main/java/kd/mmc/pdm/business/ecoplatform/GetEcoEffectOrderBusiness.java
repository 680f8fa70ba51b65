/*
 * Works out which stock lines on pom_mftstock and om_mftstock bills an engineering change affects,
 * and turns each effect into a grid row map. A row is an increase ("A"), a decrease ("B"), a new
 * line ("C") or a zero-change row ("D"). genDiffStockData loads change entries, BOM entries,
 * change bills and BOMs, and queries candidate lines once per affected-document configuration. It
 * then sends each change entry to the add, disable or edit builders, which share caches passed
 * down as maps. autoCreateStockChange and the createStockChange methods group change entries, run
 * genDiffStockData per group, pass the rows to AddEffectOrderBillBusiness in batches and merge the
 * counts.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * <b>获取变更影响单</b>
 *
 * Works out the effect of an engineering change on BOM entries and stock lines, and builds the grid rows that
 * describe those changes.
 *
 * Reads ECO BOM entries, manufacturing BOM entries and BOMs, and parent quantities from stock
 * entries and change bills. Nearly every lookup fills maps or sets that the caller passes in and
 * shares between calls.
 * @description 变更单经过筛选后的数据
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
	/**
	 * Target batch size for splitEffectOrderData. Groups of rows are never cut in two, so a batch
	 * closes as soon as it reaches this size and can hold more than 100 rows when one group is
	 * large.
	 */
	private static final int EFFECTORDERBATCHMAXSIZE = 100;

	// 物料清单展开时间模式
	private String EXPANDBOMTIMEMODE = "";

	/**
	 * Lazily created single instance returned by getInstance. Every caller of getInstance shares
	 * its fields, including EXPANDBOMTIMEMODE and the flags set through setIsShowDetialLog and
	 * setIsAddMutexLock, so one caller's settings are seen by the next.
	 */
	private static GetEcoEffectOrderBusiness impl = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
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
		// Collects grid rows from every configuration pass. The add and reverse-disable branches
		// push their edit rows in early, and duplicates are removed only at the end by
		// repeatResultData.
		List<Map<String, Object>> resultList = new ArrayList<>(128);
		// 前置判断
		if (PlatformUtils.isNullSet(childBomIdSet) || PlatformUtils.isNullSet(ecoBillIdSet)
				|| PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
			// If any of the three id sets is reported empty by PlatformUtils.isNullSet there is
			// nothing to trace, so no query runs and an empty list comes back.
			return resultList;
		}
		// Clearing the cached mode makes getExpandBomDate read parameter ECN_ExpandBomTimeMode
		// again during this run, so a changed setting takes effect without a restart.
		EXPANDBOMTIMEMODE = null;
		// 重置
		initLogs();
		if (isShowDetialLog()) {
			LogUtils.genLogs0(logs);
		}
		// Start time for the total-cost log line written after every configuration has been
		// processed.
		long startTime = System.currentTimeMillis();
		// 1.获取变更影响单配置
		Map<Object, DynamicObject> filterMap = getEcoFilterMap("A");
		// Each configuration returned for type "A" drives one pass of the main loop below. With no
		// configuration there is nothing to match stock lines against, so the empty list is
		// returned.
		if (filterMap == null || filterMap.isEmpty()) {
			if (isShowDetialLog()) {
				LogUtils.genLogs92(logs);
			}
			return resultList;
		}
		Set<Long> mftBomEntryIdSet = new HashSet<>(16);// 编辑条目分录ID集合
		Set<Long> childMaterialIdSet = new HashSet<>(16);// 子项物料集合
		List<Long> sortEntryIdList = new ArrayList<>(16);// 排序变更分录ID
		// Extra fields named by the configurations' matching formulas are added to the
		// change-entry query, so chkIsMatch can read them from each entry later.
		Set<String> queryExtFieldSet  = getSrcMatchFieldSet(filterMap);
		// 2.获取工程变更单分录数据
		Map<Long, DynamicObject> ecobomEntryMap = getEcoBomEntryData(ecoBomEntryIdSet, mftBomEntryIdSet,
				childMaterialIdSet, sortEntryIdList, queryExtFieldSet);
		// 3.获取日期范围
		Map<String, Date> minMaxDateMap = getMinMaxActtime(ecobomEntryMap);
		// 变更日期
		Date minActTime = getDate(minMaxDateMap, "min");
		// The earliest and latest act times of the selected change entries bound the date filters
		// built by genDateQueryFilter; when a bound is null the matching filter is left out.
		Date maxActTime = getDate(minMaxDateMap, "max");
		// 历史主表变更日期
		Date hisMinActTime = null;
		// 日志打印
		if (isShowDetialLog()) {
			LogUtils.genLogs1(logs, ecobomEntryMap, ecoBomEntryIdSet, mftBomEntryIdSet, childMaterialIdSet, minActTime,
					maxActTime, hisMinActTime);
		}
		// indexInt counts change entries handled across all configuration passes; allCount becomes
		// the progress denominator once it is multiplied by the number of configurations.
		int allCount = 0, indexInt = 0;// 进度条
		// 4.分页缓存，初始化进度信息
		if (!StringUtils.isEmpty(pageCacheOption)) {
			// Only computed when a page cache key is given; without one no progress field is ever
			// written and allCount stays 0.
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
		// BOM ids whose stock lines are queried by child BOM. Entries that add a component need
		// this, because an added component has no stock line yet that could be matched by BOM
		// entry id.
		Set<Long> queryDbBomIdSet = new HashSet<>(16);
		// BOM entry ids whose stock lines are queried directly; every change entry that passes the
		// first loop contributes its BOM entry id here.
		Set<Long> queryDbBomEntryIdSet = new HashSet<>(16);
		// 初始化未审核的变更分录
		initUnAuditEntrys(ecobomEntryMap, mftBomEntryMap, changeBillMap);
		// 是否包含反向配置
		boolean hasBackFlow = isContainBackFlow(filterMap);
		// 8.根据排序后的工程变更单分录ID集合，循环获取工程变更分录
		for (Long ecoBomEntryId : sortEntryIdList) {
			// Entries are visited in sortEntryIdList order, which follows change bill id and then
			// entry sequence as returned by getEcoBomEntryData.
			DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
			Long bomentryId = ecoBomEntry.getLong("bomentry");// 编辑条目分录
			Long ecoBomId = ecoBomEntry.getLong("ecobomid");// 工程变更主表ID
			DynamicObject changeBill = changeBillMap.get(ecoBomId);
			// For audited bills the BOM entry must already exist. For unaudited bills
			// initUnAuditEntrys has just built any missing entry in memory, so no check is needed.
			boolean isAuditChangeBill = isAuditStatus(changeBill) ;
			if(isAuditChangeBill) {
				// An audited entry with no BOM entry id has nothing to trace and is left out of
				// both query sets.
				if(PlatformUtils.isNullLong(bomentryId) ) {
					continue;
				}
			}
			DynamicObject bomEntry = mftBomEntryMap.get(bomentryId); // 物料清单分录
			// getBomId resolves the parent BOM from the change bill, the BOM entry or the change
			// bill id. It is needed here only for the whole-BOM query set.
			Long bomId = getBomId(changeBill, bomEntry, ecoBomId);
			if(isAuditChangeBill) {
				// Throws a KDBizException naming the change bill and the material or feature type
				// when the referenced BOM entry no longer exists.
				valideBomEntryExists(bomEntry, bomentryId, changeBill, getLongId(ecoBomEntry, "entrymaterial"), getLongId(ecoBomEntry, "featuretype"));
			}
			// hasBackFlow is computed once over all configurations. When it is set, disabled
			// entries also pull in whole-BOM stock lines, because the reverse-disable branch adds
			// the component back to orders that lack it.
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
			// Resets the progress bar to zero before the per-configuration loop starts reporting
			// steps.
			pageCache.put("opProgressPro", String.valueOf(0));
			pageCache.put("steptitlename", "");
		}
		// Marks BOM entries that carry a characteristic rule. It is filled once by initCharaRuleno
		// and read by needExpandBom and initMftBomEntryFeatureData.
		Map<Long, Boolean> charaRuleMap = new HashMap<>(16);
		// 特征规则判断
		initCharaRuleno(queryDbBomEntryIdSet, queryDbBomIdSet, charaRuleMap);
		// Caches parent-quantity rows from getparentQtyData for the whole run, keyed by stock
		// bill, order type, material, version, aux property and parent entry ids.
		Map<String, List<Map<String, Object>>> pmaterialCacheMap = new HashMap<>(16);
		// Shared BOM expansion cache handed to the expansion helpers, so repeated expansions
		// across entries and configurations can reuse earlier results.
		Map<String, String> bomResultCacheMap = new HashMap<>(16);
		// Logged only, as the number of loaded change entries.
		int allStep = ecobomEntryMap.size();
		Map<String, Set<Long>> dataCacheMap = new HashMap<>(16);
		// Example: getAllBillCount returning 5 with 2 configurations gives a denominator of 10,
		// and each change entry handled in any pass advances indexInt by one.
		allCount = allCount * filterMap.size();
		// 9.遍历影响单据查询配置
		for (Map.Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
			DynamicObject filterObj = filters.getValue();
			long loopStartTime = System.currentTimeMillis();
			// isForward selects the direction. A forward configuration applies each change as
			// written; a reverse one swaps or inverts it in the branches below.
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
			// Either list stays null when its id set is empty; the merge below checks both with
			// isNullList.
			List<Map<String, Object>> addStockList = null;
			List<Map<String, Object>> editStockList = null;
			// 9.1根据BOM ID集合查询库存单据
			if (!queryDbBomIdSet.isEmpty()) {
				// Only one line per stock bill and child BOM is fetched here (through
				// transIdQFilter), which is enough for the add path because it needs one reference
				// line per order.
				addStockList = getMftStockDataByBomId(queryDbBomIdSet, addOtherFilter, filterObj);
			}
			// 9.2根据条目ID集合查询库存单据
			if (!queryDbBomEntryIdSet.isEmpty()) {
				// All stock lines on the changed BOM entries, used by the edit and disable paths.
				editStockList = getMftStockDataByBomEntryId(queryDbBomEntryIdSet, editOtherFilter, filterObj);
			}
			if (!PlatformUtils.isNullList(addStockList)) {
				stockDataList.addAll(addStockList);
			}
			if (!PlatformUtils.isNullList(editStockList)) {
				// If the BOM query returned nothing, the entry query result is taken as is,
				// without building the id set.
				if (stockDataList.isEmpty()) {
					stockDataList.addAll(editStockList);
				} else {
					// Stock entry ids already present from the BOM query. A line found by both
					// queries is kept once: if the BOM query gave entries 11 and 12 and the entry
					// query gave 12 and 13, only 13 is appended.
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
			// A configuration with no matching stock lines skips locking, matching and progress
			// updates for this pass.
			if (PlatformUtils.isNullList(stockDataList)) {
				continue;
			}
			Map<Long, List<Map<String, Object>>> wsMap = new HashMap<>(16);
			// With mutex locking on (set by autoCreateStockChange), every stock line of this pass
			// is locked first. If any lock fails, the locks taken so far are released and the
			// whole configuration is skipped.
			if (isAddMutexLock()) {
				Map<String, Set<Long>> successIdMaps = new HashMap<>(16);
				String lockErrorMsg = OrderMutexLockUtils.addAllLocks(stockDataList, successIdMaps, this.getAddMutexRepeatKeySet(), "A");
				// dealMutexLockResult is given both the successful ids and the error text;
				// autoCreateStockChange later checks allMutexLockErrors and releases successful
				// locks in its finally block.
				dealMutexLockResult(successIdMaps, lockErrorMsg);
				if (!StringUtils.isEmpty(lockErrorMsg)) {
					// 失败清理锁
					OrderMutexLockUtils.clearAllLocks(successIdMaps, "A");
					log.info("-----genDiffStockData.addMutexLock Failed,数据源="+filterObj.getString("name")+",stockDataList.size="+stockDataList.size()+",lockErrorMsg="+lockErrorMsg );
					continue;
				}
			}
			// Pending changes from unaudited stock change bills. Keys start with "A" for lines
			// added to a stock bill and "B" for existing stock entries; builders skip any line
			// found here so the same change is not proposed twice.
			Map<String, String> xStockMap = getXStockDataMap(stockDataList);
			// 9.3遍历工程变更单分录 如果是修改则展示一条分录
			for (Long ecoBomEntryId : sortEntryIdList) {
				DynamicObject ecoBomEntry = ecobomEntryMap.get(ecoBomEntryId);
				// After-modify entries are never handled on their own; each one is picked up
				// through its before-modify partner by getEcoBomEntryAfter.
				if (isAfterModifyMode(ecoBomEntry) ) {
					continue;
				}
				Long bomentryId = ecoBomEntry.getLong("bomentry");// 编辑条目分录
				// Entries without a BOM entry produce no rows in any configuration pass.
				if(PlatformUtils.isNullLong(bomentryId)) {
					continue;
				}
				DynamicObject bomEntry = mftBomEntryMap.get(bomentryId); // 物料清单分录
				Long ecoBomId = ecoBomEntry.getLong("ecobomid");
				DynamicObject changeBill = changeBillMap.get(ecoBomId);
				// Every entry reaching here has a BOM entry: audited ones passed
				// valideBomEntryExists in the first loop, and unaudited ones got one from
				// initUnAuditEntrys.
				Long bomId = bomEntry.getLong("bomid");
				// 进度条
				indexInt++;
				if (!StringUtils.isEmpty(pageCacheOption)) {
					PageCache pageCache = new PageCache(pageCacheOption);
					// Example: allCount 10 and indexInt 4 give (4 − 1) × 100 / 10 = 30. The value
					// is capped at 99 while work is still running.
					int stepProgress = ((indexInt - 1) * 100 / allCount);
					if(stepProgress>=100) {
						stepProgress = 99;
					}
					pageCache.put("opProgressPro", String.valueOf(stepProgress));
					// A stop request through the page cache abandons the run and returns an empty
					// list, so rows built so far are discarded.
					if(PlatformUtils.isStop(pageCacheOption)) {
						return new ArrayList<>(16);
					}
				}
				DynamicObject ecoBomEntryAfter = null;// 后置条目
				// Stays 0 when no after entry exists, so the edit branch filters stock lines only
				// by the before entry's id in that case.
				Long afterBomentryId = 0l;// 变更后物料清单分录Id
				// A before-modify entry's matching after entry supplies the new BOM entry for the
				// edit branch.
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
				// The current entry's own BOM entry id is the default filter; the edit branch adds
				// the after entry's id below.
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
						// Existing lines of this BOM entry whose numerator is zero are treated as
						// an edit from zero to the new quantity, instead of a fresh addition.
						List<Map<String, Object>> existStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset,
								ecoBomEntry, filterObj, Boolean.TRUE);
						if(!PlatformUtils.isNullList(existStockDataList)) {
							// A zeroed copy of the change entry acts as the before side, so
							// getEditDataStock treats the whole new quantity as an increase.
							DynamicObject initeEoBomEntry = initBomEntry(ecoBomEntry);
							currentGridList = getEditDataStock(existStockDataList, mftBomEntryMap, initeEoBomEntry,
									ecoBomEntry, changeBill, mftBomMap, xStockMap, bomResultCacheMap, wsMap, dataCacheMap, charaRuleMap, pmaterialCacheMap, filterObj);
							if(!PlatformUtils.isNullList(currentGridList)) {
								// 提前放到集合里面
								resultList.addAll(currentGridList);
							}
							// 获取编辑时相同key集合.
							existsEditKeySet = getAddExistsKeySet(existStockDataList);
							// Reset so the edit rows already placed in resultList are not added a
							// second time at the end of this entry.
							currentGridList = null;
						}
						// One reference line per stock bill on this BOM, regardless of BOM entry,
						// feeds the add path; passing a null id set turns off the zero-numerator
						// filter.
						currentStockDataList = filterCurrentList(stockDataList, bomId, null, ecoBomEntry, filterObj, Boolean.FALSE);
						// Orders just handled as edits (same stock bill, order type and child BOM)
						// are dropped, so an order gets either edit rows or add rows but not both.
						currentStockDataList = removeExistsStockData(currentStockDataList,existsEditKeySet);
						// parentSameBatchId 0 makes getAddDataStock create a new batch id per
						// reference order, and material id 0 means the change entry's own material
						// is used.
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
					// Lines on this entry's BOM entry only, without any zero-numerator
					// restriction, feed both directions of a disable.
					currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, ecoBomEntry, filterObj, Boolean.FALSE);
					// 禁用正向
					if (isForward) {
						// A forward disable removes each line of the entry, except lines that
						// chkIsDisabled rejects: fully issued, zero or negative quantity, or
						// already pending in another change.
						currentGridList = getDisableDataStock(currentStockDataList, bomEntry, ecoBomEntry, changeBill,
								xStockMap, 0l,filterObj);
					} else {
						// 禁用反向，替换+新增
						// 新增 编辑前 禁用 是同一条数据的
						Set<String> existsEditKeySet = null;
						// A reverse disable restores the component: existing lines on the entry
						// are first raised from zero to the entry quantity through the edit path.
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
						// With a null id set the zero filter does not apply, so one reference line
						// per order on this BOM is taken for the add part.
						currentStockDataList = filterCurrentList(stockDataList, bomId, null, ecoBomEntry, filterObj, Boolean.TRUE);
						if(!PlatformUtils.isNullList(currentStockDataList)) {
							// Orders handled by the edit part are removed first, so each order
							// ends up with either edit rows or add rows.
							currentStockDataList = removeExistsStockData(currentStockDataList,existsEditKeySet);
							currentGridList = getAddDataStock(currentStockDataList, mftBomEntryMap, ecoBomEntry, changeBill,
									mftBomMap, xStockMap, bomResultCacheMap, 0l, wsMap,dataCacheMap,charaRuleMap,pmaterialCacheMap,0l,filterObj);
						}
					}
				}
				// 变更分录类型:编辑
				else {
					// Lines linked to either the before or the after BOM entry are collected,
					// because a changed entry may point at a new BOM entry id.
					currentBomentryIdset.add(afterBomentryId);
					currentStockDataList = filterCurrentList(stockDataList, bomId, currentBomentryIdset, ecoBomEntry, filterObj, Boolean.FALSE);
					// 编辑正向
					if (isForward) {
						// A forward edit goes from the before entry to the after entry; the
						// reverse branch below passes them the other way round.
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
				// Rows from this entry are appended after any rows that a branch already added
				// early.
				if (!PlatformUtils.isNullList(currentGridList)) {
					resultList.addAll(currentGridList);
				}
			}
			if (isShowDetialLog()) {
				LogUtils.genLogs97(logs, filterObj);
			}
			// Time spent on this configuration pass, written to the info log with its entity and
			// direction.
			long loopEnddate = System.currentTimeMillis() - loopStartTime;
			log.info("mmc-pdm-genDiffStockData,loopCost:" + loopEnddate + "ms,stockEntityNumber=" + stockEntityNumber
					+ ",isForward=" + isForward + ",sortEntryIdList.size=" + sortEntryIdList.size());
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("mmc-pdm-genDiffStockData,allCost:" + enddate + "ms,resultList.size=" + resultList.size() + ",allStep="
				+ allStep);
		// Rows that repeat the same stock bill, stock or BOM entry, material, change type, order
		// type and change-bill entry are dropped; the first row produced wins.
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
		// Works on a copy, so the caller's entry keeps its quantity; only the numerator becomes
		// zero and the denominator is left as it was.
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
		// A diagnostic run: detail logging on and locking off. The returned text is the log buffer
		// that genDiffStockData fills.
		setIsShowDetialLog(Boolean.TRUE);
		setIsAddMutexLock(Boolean.FALSE);
		// Any exception is caught and appended to the log, so the caller still gets the text
		// collected before the failure.
		try {
			genDiffStockData(childBomIdSet, ecoBillIdSet, ecoBomEntryIdSet, pageCacheOption);
		} catch (Exception e) {
			logs.append(PlatformUtils.getExceptionString(e));
		}
		// Detail logging is switched back off; the lock flag stays off after this call.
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
		// Keeps input order; a row is kept only when its key from getRepeatKeyString has not been
		// seen before in this list.
		int size = resultList.size();
		Set<String> repeatKeySet = new HashSet<>(size);
		List<Map<String,Object>> repeatResultList = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			Map<String,Object> dataMap = resultList.get(i);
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
	 * Rows of type "C" are told apart by BOM entry id, all other types by stock entry id. Example:
	 * stock 5, stock entry 9, material 7, type "B", order type "A" and change entry 3 give
	 * "5_9_7_B_A_3".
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

		// The earliest date from the configuration's delay is computed once, with no history date,
		// and shared by every line checked in isDateMatch.
		Date minActtime = getMinDateByDelay(filterObj, null);

		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockData = stockDataList.get(i);
			// isZero only applies together with an id set: lines whose numerator is not zero are
			// dropped, so only existing zero-quantity lines remain.
			if (isZero && currentBomentryIdset != null
					&& getBigDecimalValue(stockData, "stockentry.qtynumerator").compareTo(BigDecimal.ZERO) != 0) {
				continue;
			}

			// Lines outside the configured date window are skipped before any matching formula
			// runs.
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
			// The same stock bill, order type and stock entry is examined only once, even if the
			// merged list holds it twice.
			if (isSameBom && stockEntrySet.add(stockId + "_" + orderType + "_" + stockEntryId)) {
				if (PlatformUtils.isNullSet(currentBomentryIdset)) {
					// 第二层递归单据号区分即可
					if (!stockSet.contains(stockId + "_" + orderType)) {
						// Without an id set, a bill whose first line fails the formula can still
						// be taken through a later line of the same bill.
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
			// Logging only: lines that failed the formula, or that belong to another BOM, are
			// written to the detail log when it is on.
			if (!isMatch) {
				if (isShowDetialLog()) {
					LogUtils.genLogs95(logs, filterObj, stockData, ecoBomEntry);
				}
			}
			if (!isSameBom) {
				if (isShowDetialLog()) {
					LogUtils.genLogs98(logs, filterObj, stockData, ecoBomEntry);
				}
			}
		}
		return currentStockDataList;
	}

	/**
	 * The key is stock bill, order type and child BOM; removeExistsStockData builds the same key,
	 * so the two methods must stay in step.
	 */
	private Set<String> getAddExistsKeySet(List<Map<String, Object>> stockDataList) {
		Set<String> stockEntrySet = new HashSet<>(stockDataList.size());
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockData = stockDataList.get(i);
			Long childBomId = getLongValue(stockData, "stockentry.childbomid");
			Long stockId = getLongValue(stockData, "id");
			String orderType = getStringValue(stockData, "ordertype");
			String addKeyString = getUnionString(stockId, orderType, childBomId, "");
			stockEntrySet.add(addKeyString);
		}
		return stockEntrySet;
	}

	private List<Map<String, Object>> removeExistsStockData(List<Map<String, Object>> stockDataList,
			Set<String> existsKeySet) {
		// A null or empty key set returns the input list itself rather than a copy.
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
			// The configuration's formula decides whether this stock line belongs to the change
			// entry. A formula failure becomes a business error naming the change bill, the row
			// mode and the stock line.
			return EcoFilterFormulaBusiness.getInstance().chkIsMatch(ecoBomEntry, stockData, filterObj);
		} catch (RunFormulaException e) {
			log.error(e);
			String entryMode = ecoBomEntry.getString("entrymode");
			Long ecoBomId = ecoBomEntry.getLong("ecobomid");
			String ecnBillNo = getEcnBillNo(ecoBomId);

			throw new KDBizException(new ErrorCode("FromaulCheck", String.format(ResManager.loadKDString(
					"工程变更单“%1$s”下行标识“%2$s”与组件清单“%3$s”在进行匹配维度公式校验时出错：%4$s。",
					"GetEcoEffectOrderBusiness_24", "mmc-pdm-business", new Object[] {}), ecnBillNo, entryMode,
					getStockDesc(stockData), e.getMessage())), new Object[0]);
		}

	}

	// 获取工程变更单号
	private String getEcnBillNo(Long ecoBomId) {
		// A fresh cache per call, so every lookup goes to EcoUtils; this only runs on the error
		// path.
		Map<String, Object> cacheMap = new HashMap<>(16);
		return EcoUtils.getEcoBillNo(ecoBomId, cacheMap);
	}

	// 组件清单描述
	private String getStockDesc(Map<String, Object> stocks) {
		// Used only inside error messages; the material number is looked up from the stock line's
		// material master id.
		return String.format(
				ResManager.loadKDString("组件清单号：%1$s，组件序号：%2$s，组件编码：%3$s",
						"GetEcoEffectOrderBusiness_32", "mmc-pdm-business", new Object[] {}),
				stocks.get("billno"), stocks.get("stockentry.seq"),
				getMaterialNumberById(stocks.get("stockentry.materielmasterid")));
	}

	// 获取主物料编码
	private String getMaterialNumberById(Object materialId) {
		// Loads only the number field of the material from the cache.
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

		// acttime is the change entry's effective time; the demand date comes from the stock line
		// and the planned start from its order entry.
		Date acttime = ecoBomEntry.getDate("acttime");
		Date demandDate = getDateValue(stockData, "stockentry.demanddate");
		Date planBeginTime = getDateValue(stockData, "orderentryid.planbegintime");
		boolean isAdd = isAddMode(ecoBomEntry);
		if (isAdd) {
			String addMode = filterObj.getString("datematchadd");
			// Add mode A keeps the line when the change takes effect on or before the order's
			// planned start. Example: acttime 1 March with planned start 5 March matches; planned
			// start 28 February does not.
			if ("A".equals(addMode)) {
				return acttime.compareTo(planBeginTime) <= 0;
			}
			// Mode B keeps demand dates before the effective time but not before minActtime.
			// Example: minActtime 1 March and acttime 10 March: demand 5 March matches, while 12
			// March or 25 February do not. With no minActtime only the upper bound applies.
			if ("B".equals(addMode)) {
				if(minActtime == null) {
					return acttime.compareTo(demandDate) > 0;
				}
				return acttime.compareTo(demandDate) > 0 && minActtime.compareTo(demandDate) <= 0;
			}
			// Mode C ignores acttime and only requires the demand date not to be earlier than
			// minActtime; without minActtime it falls through and accepts the line.
			if ("C".equals(addMode)&&minActtime!=null) {
				return minActtime.compareTo(demandDate) <= 0;
			}
		}
		else {
			String editMode = filterObj.getString("datematchedit");
			// Edit mode A keeps the line when the change takes effect on or before its demand
			// date.
			if ("A".equals(editMode)) {
				return acttime.compareTo(demandDate) <= 0;
			}
			// Edit modes B and C apply the same rules as the add branch, but always against the
			// demand date.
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
		// Any other mode, or mode C with no minimum date, accepts the line.
		return true;
	}

	// 获取展开BOM匹配日期
	private Date getExpandBomDate(DynamicObject ecoBomEntry, Map<String, Object> stockDataMap) {
		// The mode is read from parameter ECN_ExpandBomTimeMode once per run and kept in the
		// field, which genDiffStockData clears at the start. An empty value is read again on each
		// call.
		if (EXPANDBOMTIMEMODE == null || "".equals(EXPANDBOMTIMEMODE)) {
			EXPANDBOMTIMEMODE = PdmParamSetHelper.getStringParamValue("ECN_ExpandBomTimeMode");
		}
		// Mode B expands at the stock line's demand date, mode C at the order entry's BOM
		// expansion time, and any other mode at the change entry's act time.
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
		// Works in two passes. The first picks one reference stock line per order that still lacks
		// this component; the second builds the new rows from those references. The change entry's
		// BOM entry must exist, or a business error is thrown.
		Long bomentryId = ecoBomEntry.getLong("bomentry");
		DynamicObject bomentry = mftBomEntryMap.get(bomentryId);
		Long bomMaterialId = getLongId(ecoBomEntry, "entrymaterial");
		// A non-zero materialId overrides the change entry's material. It is used in the error
		// message and to rewrite the expanded entry to that material.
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

		// Cache of expanded BOM entries per BOM entry, stock bill and order type, so both passes
		// expand each order only once.
		Map<String, List<DynamicObject>> bomEntryXXMap = new HashMap<>(16);

		boolean isForward = isForward(filterObj);

		for (int i = 0; i < stockDataSize; i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long childBomId = getLongValue(stockDataMap, "stockentry.childbomid");
			// Only lines whose child BOM is the changed entry's BOM are candidates for an
			// addition.
			if (bomId.equals(childBomId)) {
				Date expandBomDate = getExpandBomDate(ecoBomEntry, stockDataMap);
				Long stockId = getLongValue(stockDataMap, "id");
				String orderType = getStringValue(stockDataMap, "ordertype");
				// For a plain component this is the entry itself; feature entries, or entries with
				// characteristic rules, are expanded per order into concrete materials.
				List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, stockDataMap,
						bomResultCacheMap, expandBomDate, childBom, charaRuleMap, null, materialId);
				if (!PlatformUtils.isNullList(bomEntryList)) {
					for (DynamicObject bomentryData : bomEntryList) {
						Long childMaterialId = getLongId(bomentryData, "entrymaterialid");
						// Skips materials that the stock bill already holds on this BOM entry. The
						// keys come from queryStockAddData in the form
						// stockId_bomentryId_orderType_materialId.
						boolean isExistsData = stockExistAddIdSet.contains(stockId + "_" + bomentryId + "_" + orderType + "_" + childMaterialId);
						if (isShowDetialLog()) {
							LogUtils.genLogs4(logs, stockDataMap, bomentryData, isExistsData);
						}
						if (!isExistsData) {
							String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType,
									String.valueOf(bomentryId), String.valueOf(childMaterialId));
							// Skips the line when an unaudited stock change bill already adds this
							// material on this BOM entry to the same stock bill.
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
		// Nothing to add: every order either already holds the component or has it pending in
		// another change.
		if (refStockDataMapList.isEmpty()) {
			return new ArrayList<>(16);
		}
		stockDataSize = refStockDataMapList.size();
		List<Map<String, Object>> addStockDataList = new ArrayList<>(16);
		// Keys of every line already in the candidate list (order type, stock bill, BOM entry,
		// material, parent entry). putAddStockDataMap and addBomNextResultToStock skip any key
		// found here.
		Set<String> existsSet = genExistsStockDataSet(stockDataList, 0L, null);
		List<Map<String, Object>> editGridList = new ArrayList<>(16);
		for (int i = 0; i < stockDataSize; i++) {
			Map<String, Object> refStockDataMap = refStockDataMapList.get(i);
			boolean isConfigBom = isConfigBom(refStockDataMap);
			String stockNumber = getStringValue(refStockDataMap, "billno");

			// A parent batch id from the caller groups these rows with the caller's own rows;
			// otherwise each reference order gets a new batch id.
			Long sameBatchId = parentSameBatchId;
			if (parentSameBatchId.equals(0L)) {
				sameBatchId = ID.genLongId();
			}

			Date expandBomDate = getExpandBomDate(ecoBomEntry, refStockDataMap);
			// 获取展开BOM后的实体数据list
			List<DynamicObject> bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomentry, refStockDataMap,
					bomResultCacheMap, expandBomDate, childBom, charaRuleMap, null, materialId);
			// This second lookup hits bomEntryXXMap, so the expansion is not repeated; an empty
			// result only happens when the expansion yielded nothing.
			if (PlatformUtils.isNullList(bomEntryList)) {
				log.info("getAddDataStock,bomEntryList is null ,continue ,stockBillno=" + stockNumber);
				continue;
			}

			for (int p = 0; p < bomEntryList.size(); p++) {
				DynamicObject newBomentry = bomEntryList.get(p);
				// Only forward configurations check the entry's validity window against the
				// expansion date; reverse configurations add the line regardless.
				if (isForward && !isValidDate(expandBomDate, newBomentry)) {
					if (isShowDetialLog()) {
						LogUtils.genLogs11(logs, expandBomDate, newBomentry);
					}
					continue;
				}
				List<Map<String, Object>> wsList = new ArrayList<>(16);
				// Parent-quantity rows: when the order's product is the BOM material this is a
				// single 1/1 row; otherwise it is the parent material's lines on the same stock
				// bill.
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
					// A parent line with a zero or negative numerator produces no child rows.
					if (parentFz.compareTo(BigDecimal.ZERO) <= 0) {
						if (isShowDetialLog()) {
							LogUtils.genLogs12(logs, getLongId(childBom, "materialid"), getLongId(childBom, "version"),
									getLongId(childBom, "auxproperty"), refStockDataMap, newBomentry,
									"getAddDataStock.getparentQtyData.parentFz <= 0");
						}
						continue;
					}
					// Builds one row per workstation row (a single default row when wsList is
					// empty), each with its own new stock entry id.
					List<Map<String, Object>> addStockDataMapList = putAddStockDataMap(refStockDataMap, newBomentry, wsList,
							changeBill, ecoBomEntry, childBom, parentFz, parentFm, addStockDataList, sameBatchId,
							existsSet, pstockEntryId);
					if (PlatformUtils.isNullList(addStockDataMapList)) {
						continue;
					}
					// For a jump-level component the next BOM level is expanded as well, and each
					// new row gets its lower-level rows through addBomNextResultToStock.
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
		// New lines become "C" rows; quantity edits on existing lower-level lines found during
		// jump-level expansion are appended after them.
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

		// Each added line becomes a "C" row whose change quantity is the new line's quantity and
		// standard quantity.
		List<Map<String, Object>> gridList = new ArrayList<>(addStockDataList.size());

		String changeType = "C";
		for (int i = 0; i < addStockDataList.size(); i++) {
			Map<String, Object> stockDataMap = addStockDataList.get(i);
			Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill,
					null, null, null, changeType,
					getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
					getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"),
					getBigDecimalValue(stockDataMap, "stockentry.standqty"), filterObj);
			
			// A new line had no quantity before, so the before numerator is 0 and the after
			// numerator and denominator equal the change quantity.
			gridMap.put("entryqtynumerator", BigDecimal.ZERO);
			gridMap.put("entryqtynumerator2", gridMap.get("changeqtynumerator"));
			gridMap.put("entryqtydenominator2", gridMap.get("changeqtydenominator"));
			gridList.add(gridMap);

		}
		return gridList;
	}

	private boolean isSameMaterial(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter) {
		// Material entries (type "A") compare material master ids; any other type compares feature
		// types. Example: a feature entry whose feature type stays 10 counts as the same, whatever
		// material it resolves to.
		String entryType = bomEntryAfter.getString("entrytype");
		if ("A".equals(entryType)) {
			return getLongId(bomEntryBefore, "entrymaterialid").equals(getLongId(bomEntryAfter, "entrymaterialid"));
		}
		else {
			return getLongId(bomEntryBefore, "featuretype").equals(getLongId(bomEntryAfter, "featuretype"));
		}
	}

    private void valideBomEntryExists(DynamicObject bomentry, Long bomentryId, DynamicObject changeBill,Long materialId,
        Long featureTypeId) {
        // Does nothing when the entry exists. Otherwise the message names the material when known,
        // else the feature type, else the literal text "null".
        if (bomentry == null) {
            if(!PlatformUtils.isNullLong(materialId)) {
                DynamicObject material = MaterialQueryHelper.getDataCacheByID(materialId);
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                    String.format(ResManager.loadKDString("工程变更单“%1$s”下的物料“%2$s”，其BOM分录的ID“%3$s”对应的数据已不存在，请联系管理员进行处理。",
                        "GetEcoEffectOrderBusiness_01", "mmc-pdm-business", new Object[0]),
                        changeBill.getString("billno"),material.getString("number"),bomentryId)));
            }else if(!PlatformUtils.isNullLong(featureTypeId)) {
                DynamicObject featureType = BusinessDataServiceHelper.loadSingleFromCache(featureTypeId,
                    "mpdm_featuretype", "id,number");
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                    String.format(ResManager.loadKDString("工程变更单“%1$s”下的特征类“%2$s”，其BOM分录的ID“%3$s”对应的数据已不存在，请联系管理员进行处理。",
                        "GetEcoEffectOrderBusiness_23", "mmc-pdm-business", new Object[0]),
                        changeBill.getString("billno"),featureType.getString("number"),bomentryId)));
            }else {
                throw new KDBizException(new ErrorCode("valideBomEntryExists",
                    String.format(ResManager.loadKDString("工程变更单“%1$s”下的物料“%2$s”，其BOM分录的ID“%3$s”对应的数据已不存在，请联系管理员进行处理。",
                        "GetEcoEffectOrderBusiness_01", "mmc-pdm-business", new Object[0]),
                        changeBill.getString("billno"),"null",bomentryId)));
            }
        }
    }
    /**
     * Unit quantity after minus before, each taken as numerator divided by denominator, with a
     * missing side counted as 0. Example: before 1/2 and after 3/4 give 0.75 − 0.5 = 0.25.
     */
    private BigDecimal getDiffQty(DynamicObject bomEntryBefore, DynamicObject bomEntryAfter,
        List<Map<String, Object>> wsBeforeList, List<Map<String, Object>> wsAfterList) {
        BigDecimal fz1 = BigDecimal.ZERO;
        if (bomEntryBefore != null) {
            fz1 = MMCUtils.divide(bomEntryBefore.getBigDecimal("entryqtynumerator"),
                bomEntryBefore.getBigDecimal("entryqtydenominator"));
        }
        BigDecimal fz2 = BigDecimal.ZERO;
        if (bomEntryAfter != null) {
            fz2 = MMCUtils.divide(bomEntryAfter.getBigDecimal("entryqtynumerator"),
                bomEntryAfter.getBigDecimal("entryqtydenominator"));
        }
        return fz2.subtract(fz1);
    }
    /**
     * Returns false for every input; getEditDataStock only writes the result to the log.
     */
    private boolean chkWsHasDiff(List<Map<String, Object>> wsList1, List<Map<String, Object>> wsList2) {
        return false;
    }
    /**
     * 汇总变更前与变更后库存数据的单位数量
     */
    private Fraction getStockUnitQty(List<Map<String, Object>> beforeStockDataList,
        List<Map<String, Object>> afterStockDataList) {
        // Starts the running total at 0/1, adds the before lines, then continues from that total
        // with the after lines.
        Fraction sumFraction = getSumStockUnitQty(beforeStockDataList, BigDecimal.ZERO, BigDecimal.ONE);
        sumFraction = getSumStockUnitQty(afterStockDataList, sumFraction.getMole(), sumFraction.getDone());
        return sumFraction;
    }
    /**
     * 在给定分子分母的基础上累加库存数据的单位数量
     */
    private Fraction getSumStockUnitQty(List<Map<String, Object>> stockDataList, BigDecimal sumFz,
        BigDecimal sumFm) {
        // Each line's numerator and denominator are added as a fraction through
        // PlatformUtils.qtyAdd; an empty or null list returns the starting fraction unchanged.
        BigDecimal tmpSumFz = sumFz;
        BigDecimal tmpSumFm = sumFm;
        if (!PlatformUtils.isNullList(stockDataList)) {
            for (int i = 0; i < stockDataList.size(); i++) {
                BigDecimal fz = getBigDecimalValue(stockDataList.get(i), "stockentry.qtynumerator");
                BigDecimal fm = getBigDecimalValue(stockDataList.get(i), "stockentry.qtydenominator");
                Fraction fraction = PlatformUtils.qtyAdd(tmpSumFz, tmpSumFm, fz, fm);
                tmpSumFz = fraction.getMole();
                tmpSumFm = fraction.getDone();
            }
        }
        return new Fraction(tmpSumFz, tmpSumFm);
    }
    /**
     * gen stock edit diff data
     */
    private List<Map<String, Object>> genStockEditDiffData(DynamicObject bomEntryBefore,
        DynamicObject bomEntryAfter, List<Map<String, Object>> wsBeforeList, List<Map<String, Object>> wsAfterList,
        List<Map<String, Object>> beforeFilterStockDataList, List<Map<String, Object>> afterFilterStockDataList,
        BigDecimal parentQtyFz, BigDecimal parentQtyFm, DynamicObject ecoBomEntryBefore,
        DynamicObject ecoBomEntryAfter, DynamicObject changeBill, DynamicObject childBom, String orderType,
        Map<String, String> xstockMap, Long sameBatchId, Long materialId, boolean isDisable,
        DynamicObject filterObj) {
        // Spreads the gap between required and current quantity over one order's lines for one
        // material. For each workstation row, the required unit quantity is parent quantity times
        // workstation quantity, and the current quantity sums the lines no earlier row used. An
        // increase goes to the first line, decreases use up lines in order, and a leftover
        // increase becomes a new "C" line.
        int allSize = beforeFilterStockDataList.size() + afterFilterStockDataList.size();
        List<Map<String, Object>> gridList = new ArrayList<>(allSize);
        // Keys of order type and stock entry already handled, so a line is changed by at most one
        // workstation row and is not disabled afterwards by dealDisableData.
        Set<String> usedStockEntryIdSet = new HashSet<>(allSize);
        // With no workstation rows, one default row holding the after entry's quantity is added,
        // so the loop below runs at least once.
        genNullWsList(wsAfterList, bomEntryAfter);
        // A batch id is created when the caller gave none, so every row from this call shares it.
        if (PlatformUtils.isNullLong(sameBatchId)) {
            sameBatchId = ID.genLongId();
        }
        for (int i = 0; i < wsAfterList.size(); i++) {
            Map<String, Object> wsMap = wsAfterList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");
            BigDecimal workqtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz"); // 工作中心单位用量
            BigDecimal workqtyFm = getBigDecimalValue(wsMap, "fworkentryqtyfm"); // 工作中心单位用量分母
            // Required unit quantity for this workstation row. Example: parent 2/1 times
            // workstation 1/4 gives 2/4.
            Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workqtyFz, workqtyFm);
            BigDecimal newUnitFz = fraction.getMole();
            BigDecimal newUnitFm = fraction.getDone();
            // 取未处理的库存汇总数据
            List<Map<String, Object>> afterStockDataList =
                    getStockListObject(afterFilterStockDataList, usedStockEntryIdSet, orderType);
            List<Map<String, Object>> beforeStockDataList =
                    getStockListObject(beforeFilterStockDataList, usedStockEntryIdSet, orderType);
            // Example: required 1 against unused lines of 0.5 and 0.3 gives a difference of 0.2;
            // required 0.2 against the same lines gives −0.6.
            Fraction stockQtyFraction = getStockUnitQty(beforeStockDataList, afterStockDataList);
            BigDecimal stockUnitFzQty = stockQtyFraction.getMole();
            BigDecimal stockUnitFmQty = stockQtyFraction.getDone();
            BigDecimal stockUnitQty = MMCUtils.divide(stockUnitFzQty, stockUnitFmQty);
            // Required minus stock, the same sign as diffFzQty below; it is the value passed to
            // the "A" rows.
            Fraction diffQtyFraction =
                    PlatformUtils.qtySub(newUnitFz, newUnitFm, stockUnitFzQty, stockUnitFmQty);
            BigDecimal diffQtyFz = diffQtyFraction.getMole();
            BigDecimal diffQtyFm = diffQtyFraction.getDone();
            // The decimal form of the same difference, rounded half up to 10 places, drives the
            // allocation below, while the fraction is kept for "A" rows.
            BigDecimal diffFzQty = MMCUtils.divide(newUnitFz, newUnitFm).subtract(stockUnitQty).setScale(10,
                BigDecimal.ROUND_HALF_UP);
            log.info("getEditDataStock,genStockEditDiffData ," + "materialId = " + materialId + ",i = " + i
                + ",bomWorkStation=" + bomWorkStation.toString() + ",workqtyFz=" + workqtyFz.toString()
                + ",parentQtyFz=" + parentQtyFz.toString() + ",newUnitFz=" + newUnitFz.toString() + ",newUnitFm="
                + newUnitFm.toString() + "i = " + i + ",stockUnitQty=" + stockUnitQty.toString() + ",diffFzQty="
                + diffFzQty.toString());
            List<Map<String, Object>> updateStockList =
                    new ArrayList<>(beforeStockDataList.size() + afterStockDataList.size());
            // After-entry lines are visited before before-entry lines.
            updateStockList.addAll(afterStockDataList);
            updateStockList.addAll(beforeStockDataList);
            for (int j = 0; j < updateStockList.size(); j++) {
                Map<String, Object> stockDataMap = updateStockList.get(j);
                Long stockEntryId = getLongValue(stockDataMap, "stockentry");
                Long bomEntryId = getLongValue(stockDataMap, "stockentry.bomentryid");
                String xStockString =
                    genXStockKeyString("B", String.valueOf(stockEntryId), orderType,
                        "", String.valueOf(materialId));
                // 之前新增过相同差异类型的XStock数据，将差异标准值赋为0
                if (xstockMap.containsKey(xStockString)) {
                    // A line pending in an unaudited stock change stops all further allocation for
                    // this workstation row. It is not marked as used, and chkIsDisabled later
                    // skips it for the same reason.
                    diffFzQty = BigDecimal.ZERO;
                    log.info(
                        "getEditDataStock,genStockEditDiffData," + "xstockMap.containsKey(xStockString) ,xStockString = "
                            + xStockString);
                } else {
                    BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
                    usedStockEntryIdSet.add(orderType + "_" + getLongValue(stockDataMap, "stockentry"));
                    // The whole increase goes to the first available line and the remaining
                    // difference becomes 0. Example: a difference of 0.2 with order quantity 50
                    // gives a standard change of 10.
                    if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) {
                        // 增加库存数量
                        String changeType = "A";
                        BigDecimal changeUnitFz = diffFzQty;
                        BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);
                        Map<String, Object> dataMap = copyMap(stockDataMap);
                        // 相同批量差异内标识
                        dataMap.put("samebatchid", sameBatchId);
                        String remark = String.format(
                            ResManager.loadKDString("增加单位数量：“%1$s”。", "GetEcoEffectOrderBusiness_07", "mmc-pdm-business",
                                new Object[0]),
                            changeUnitFz);
                        dataMap.put("remark", remark);
                        Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter,
                            changeBill, bomEntryAfter, childBom, wsMap, changeType, diffQtyFz, diffQtyFm, changeStandQty,
                            filterObj);
                        gridList.add(gridMap);
                        diffFzQty = BigDecimal.ZERO;
                        // 设置汇总对象的新BOM的标准值数量单位数量
                        setQtyValue(stockDataMap, gridMap);
                    } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
                        // 减少库存数量
                        String changeType = "B";
                        BigDecimal stockFz =
                            MMCUtils.divide(getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
                                getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"));
                        BigDecimal changeUnitFz = stockFz;
                        // 汇总值
                        BigDecimal changeFz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
                        BigDecimal changeFm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
                        if (diffFzQty.abs().compareTo(stockFz) >= 0) {
                            diffFzQty = diffFzQty.add(stockFz);
                        } else {
                            changeUnitFz = diffFzQty.abs();
                            diffFzQty = BigDecimal.ZERO;
                            // A partial decrease is turned back into a fraction for the row; a
                            // full decrease keeps the line's own numerator and denominator.
                            Fraction changeFraction = PlatformUtils.convertToFraction(changeUnitFz);
                            changeFz = changeFraction.getMole();
                            changeFm = changeFraction.getDone();
                        }
                        BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);
                        Map<String, Object> dataMap = copyMap(stockDataMap);
                        // 相同批量差异内标识
                        dataMap.put("samebatchid", sameBatchId);
                        String remark = String.format(
                            ResManager.loadKDString("减少单位数量“%1$s”。", "GetEcoEffectOrderBusiness_08", "mmc-pdm-business",
                                new Object[0]),
                            changeUnitFz);
                        // When the component no longer appears in the expanded BOM, the remark
                        // says it is being disabled.
                        if (isDisable) {
                            remark = String.format(
                                ResManager.loadKDString("组件物料在BOM展开中已不存在，进行失效处理，减少单位数量“%1$s”。",
                                    "GetEcoEffectOrderBusiness_19", "mmc-pdm-business", new Object[0]),
                                changeUnitFz);
                        }
                        dataMap.put("remark", remark);
                        Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter,
                            changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty,
                            filterObj);
                        gridList.add(gridMap);
                        // 设置汇总对象的新BOM的标准值数量单位数量
                        setQtyValue(stockDataMap, gridMap);
                    } else if (bomEntryId.equals(bomEntryBefore.getLong("entryid")) && !bomEntryId
                        .equals(bomEntryAfter.getLong("entryid"))) {
                        // 失效库存：分录ID与变更前一致，与变更后不同
                        String changeType = "D";
                        // With nothing left to allocate, a line that sits on the before entry but
                        // not on the after entry gets a zero-change "D" row; reCalNewStockQty
                        // keeps its existing quantity.
                        BigDecimal changeQty = BigDecimal.ZERO;
                        // 变更值
                        BigDecimal changeFz = BigDecimal.ZERO;
                        BigDecimal changeFm = BigDecimal.ONE;
                        Map<String, Object> dataMap = copyMap(stockDataMap);
                        // 相同批量差异内标识
                        dataMap.put("samebatchid", sameBatchId);
                        // gen grid data map
                        Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter,
                            changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeQty,
                            filterObj);
                        gridList.add(gridMap);
                    }
                }
            }
            // A leftover increase means no unused line remained. The first before line is then
            // copied into a new "C" line under the after entry, unless an unaudited change already
            // adds it; the only caller passes a non-empty before list.
            if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) {
                // 剩余的增加量从变更前的第一条库存数据新增
                Map<String, Object> beforeStockDataMap = beforeFilterStockDataList.get(0);
                Long stockId = getLongValue(beforeStockDataMap, "id");
                String xStockString =
                    genXStockKeyString("A", String.valueOf(stockId), orderType,
                        String.valueOf(bomEntryAfter.getLong("entryid")), String.valueOf(materialId));
                if (!xstockMap.containsKey(xStockString)) {
                    String changeType = "C";
                    BigDecimal orderQty = getBigDecimalValue(beforeStockDataMap, "qty");
                    BigDecimal changeStandQty = MMCUtils.multiply(diffFzQty, orderQty);
                    Fraction diffFraction = PlatformUtils.convertToFraction(diffFzQty);
                    BigDecimal changeFz = diffFraction.getMole();
                    BigDecimal changeFm = diffFraction.getDone();
                    Map<String, Object> dataMap = copyMap(beforeStockDataMap);
                    setAddStockMapValue(dataMap, bomEntryAfter, changeFz, changeFm, changeStandQty, changeType,
                        bomWorkCenter, bomWorkStation, sameBatchId);
                    dataMap.put("stockentry.entryconfiguredcode",
                        beforeStockDataMap.get("stockentry.entryconfiguredcode"));
                    String remark = ResManager.loadKDString("BOM拆分新增物料。", "GetEcoEffectOrderBusiness_14",
                        "mmc-pdm-business", new Object[0]);
                    dataMap.put("remark", remark);
                    Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter,
                        changeBill, bomEntryAfter, childBom, wsMap, changeType, changeFz, changeFm, changeStandQty,
                        filterObj);
                    gridList.add(gridMap);
                }
            } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
                // A leftover decrease is only logged, because no line is left to reduce.
                log.info(" diffFzQty =" + diffFzQty + ", no stock substract");
            }
        }
        // 处理未在BOM结构里被引用到的失效数据
        dealDisableData(afterFilterStockDataList, usedStockEntryIdSet, gridList, bomEntryAfter, ecoBomEntryAfter,
            changeBill, xstockMap, sameBatchId, filterObj);
        // 处理未在BOM结构里被引用到的失效数据
        dealDisableData(beforeFilterStockDataList, usedStockEntryIdSet, gridList, bomEntryBefore, ecoBomEntryBefore,
            changeBill, xstockMap, sameBatchId, filterObj);
        return gridList;
    }
    /**
     * 处理未在BOM结构里被引用到的失效数据
     * @param stockDataList 库存相关数据
     * @param usedStockEntryIdSet 已经处理过的库存分录
     * @param gridList 待插入数据列表
     * @param bomEntryAfter 变更后的BOM分录
     * @param ecoBomEntryAfter 变更后的ECOBOM分录
     * @param changeBill 工程变更单
     * @param xstockMap 忽略的失效
     * @param sameBatchId 批次
     * @param filterObj 过滤条件
     */
    private void dealDisableData(List<Map<String, Object>> stockDataList, Set<String> usedStockEntryIdSet,
        List<Map<String, Object>> gridList, DynamicObject bomEntryAfter, DynamicObject ecoBomEntryAfter,
        DynamicObject changeBill, Map<String, String> xstockMap, Long sameBatchId, DynamicObject filterObj) {
        // Lines never reached by the allocation loop are disabled with the given entry as
        // reference. The method is called for the after lines first and then for the before lines,
        // each with their own entry.
        List<Map<String, Object>> disableList = getNoUsedStockDataList(stockDataList, usedStockEntryIdSet);
        if(!disableList.isEmpty()) {
            List<Map<String, Object>> disableGridList = getDisableDataStock(disableList, bomEntryAfter,
                ecoBomEntryAfter, changeBill, xstockMap, sameBatchId, filterObj);
            if(!disableGridList.isEmpty()) {
                gridList.addAll(disableGridList);
            }
        }

    }
    /**
     * 获取未被结构关联的库存列表
     * @param stockDataList 汇总数据
     * @param usedStockEntryIdSet 已经处理过的库存分录
     * @return 结果
     */
    private List<Map<String, Object>> getNoUsedStockDataList(List<Map<String, Object>> stockDataList,
        Set<String> usedStockEntryIdSet) {
        List<Map<String, Object>> disableList = new ArrayList<>(stockDataList.size());
        for(int i =0 ;i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long stockEntryId = getLongValue(stockDataMap, "stockentry");
            String orderType = getStringValue(stockDataMap,"ordertype");
            // Lines with stock entry id 0 are never disabled.
            if(stockEntryId.equals(0L)) {
                // 跳过stockEntryId为0的数据
                continue;
            }
            // Uses each line's own order type, unlike getStockListObject, which takes the order
            // type as a parameter.
            if(!usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) {
                disableList.add(stockDataMap);
            }
        }
        return disableList;
    }
    /**
     * 获取未被使用的汇总数据数据
     * @param filterStockDataList
     * @param usedStockEntryIdSet
     * @param orderType
     * @return
     */
    private List<Map<String, Object>> getStockListObject(List<Map<String, Object>> filterStockDataList,
        Set<String> usedStockEntryIdSet, String orderType) {
        // Returns the lines whose key (the given order type plus stock entry id) is not yet in the
        // used set; the set itself is not changed here.
        List<Map<String, Object>> ppList = new ArrayList<>(16);
        if (!filterStockDataList.isEmpty()) {
            int size = filterStockDataList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> stockData = filterStockDataList.get(i);
                Long stockEntryId = getLongValue(stockData, "stockentry");
                if (!usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) {
                    ppList.add(stockData);
                }
            }
        }
        return ppList;
    }

    /**
     * 获取编辑数据
     */
    private List<Map<String, Object>> getEditDataStock(List<Map<String, Object>> stockDataList,
		Map<Long, DynamicObject> mftBomEntryMap,DynamicObject ecoBomEntry,DynamicObject ecoBomEntryAfter,DynamicObject changeBill,
		Map<Object, DynamicObject> mftBomMap,Map<String, String> xstockMap,Map<String, String> bomResultCacheMap,Map<Long, List<Map<String, Object>>> wsMap,
		Map<String, Set<Long>> dataCacheMap,Map<Long, Boolean> charaRuleMap,Map<String, List<Map<String, Object>>> pmaterialCacheMap,DynamicObject filterObj)
	{
		//物料清单分录ID
		Long beforeBomentryId = ecoBomEntry.getLong("bomentry");
		// The before BOM entry must exist; a missing entry throws a business error before anything
		// is built.
		DynamicObject bomEntryBefore = mftBomEntryMap.get(beforeBomentryId); //变更前BOM分录
		this.valideBomEntryExists(bomEntryBefore, beforeBomentryId, changeBill, getLongId(ecoBomEntry, "entrymaterial"), 
								  getLongId(ecoBomEntry, "featuretype"));
		// The child BOM of the before entry supplies the material, version and aux property used
		// for parent-quantity lookups.
		Long bomId = bomEntryBefore.getLong("bomid");
		DynamicObject childBom = mftBomMap.get(bomId);	//子层结构 BOM
		
		//生效后
		Long afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
		DynamicObject bomEntryAfter = mftBomEntryMap.get(afterBomentryId); //变更后BOM分录
		
		//分录是否为同一BOM分录ID
		boolean isSameEcoBomEntry = beforeBomentryId.equals(afterBomentryId);
		// When the after entry points at a different BOM entry, that entry must exist too.
		if (isSameEcoBomEntry == false) 
		{//分录ID不相同，校验变更后的BOM分录
			this.valideBomEntryExists(bomEntryAfter, afterBomentryId, changeBill, getLongId(ecoBomEntryAfter, "entrymaterial"), 
				   getLongId(ecoBomEntry, "featuretype"));
		}
		else
		{
			//变更前分子数量为0时,初始化变更前BOM分录
			if (ecoBomEntry.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) == 0) {
				// Same BOM entry with a zero before numerator (the add and reverse-disable
				// branches pass a zeroed copy) makes the before side zero, so the full new
				// quantity counts as the change.
				bomEntryBefore = this.initBomEntry(bomEntryBefore);
			}
		}
		
		List<Map<String, Object>> gridList = new ArrayList<>(128);
		Map<String,List<DynamicObject>> bomEntryXXMap = new HashMap<>(16); //下层展开BOM的缓存
		// Keys of the given lines, used when jump-level expansion adds lower-level lines, so
		// existing lines are not added twice.
		Set<String> existsSet = genExistsStockDataSet(stockDataList,0L,null);
		// A change of material or feature type is handled as a disable plus an add, sharing one
		// batch id so both halves stay together.
		if (isSameMaterial(bomEntryBefore, bomEntryAfter) == false) 
		{//变更前后不是同一种物料,先禁用
			log.info("getEditDataStock,isSameMaterial = false");
			if(this.isShowDetialLog()) {
				LogUtils.genLogs51(logs,bomEntryBefore, bomEntryAfter, childBom);
			}

			Long sameBatchId = ID.genLongId(); 
			gridList.addAll(getDisableDataStock(stockDataList, bomEntryBefore,ecoBomEntry,changeBill,xstockMap,sameBatchId,filterObj));	

			gridList.addAll(getAddDataStock(stockDataList,mftBomEntryMap,ecoBomEntryAfter,changeBill,mftBomMap,xstockMap
					                        ,bomResultCacheMap,sameBatchId,wsMap,dataCacheMap,charaRuleMap,pmaterialCacheMap
							                , 0L,filterObj));
			
			return gridList;
		}
		
		// Stock bill keys (id plus order type); each bill is processed separately in the loop
		// below.
		Set<String> stockIdSet = this.getStockIdSet(stockDataList);
		Long materialMasterId = this.getLongId(childBom, "materialid");
		Long versionId 		  = this.getLongId(childBom, "version");
		Long auxpropertyId    = this.getLongId(childBom, "auxproperty");
		boolean isFroward = this.isForward(filterObj);

		//是否变更前的物料为跳层件，变更后不为跳层件
		boolean isConverToUnXN = isConvertUnXN(ecoBomEntry, ecoBomEntryAfter);
		// Expansion is needed when the before entry is a feature entry, when either entry has a
		// characteristic rule, or when the after entry is jump-level.
		boolean needExpandBom  = needExpandBom(bomEntryBefore,bomEntryAfter,charaRuleMap);
		String convertXNRemark = ResManager.loadKDString("变更后的组件为跳层件,需进行BOM下层展开.", "GetEcoEffectOrderBusiness_21", "mmc-pdm-business");
        for (String stockIdStr:stockIdSet) 
        {
        	Set<Long> materialIdSet = new HashSet<>(16);
        	// Lines of this bill on the before BOM entry; their materials are gathered into
        	// materialIdSet as a side effect.
        	List<Map<String,Object>> beforeStockList = getStocDataByBomEntryId(stockDataList,beforeBomentryId,stockIdStr,materialIdSet);
        	if (PlatformUtils.isNullList(beforeStockList))
        	{
        		log.info("getEditDataStock,stockIdStr = "+stockIdStr+",beforeStockList is null"
        				  +",beforeBomentryId="+beforeBomentryId);
        		continue;
        	}
        	
        	List<Map<String,Object>> afterStockList = new ArrayList<>(16);
        	if (isSameEcoBomEntry == false) //分录不一致,按变更后BOM分录取数据
        	{
        		// Only when the BOM entry id changed are lines on the after entry collected
        		// separately; with the same id they are already in the before list.
        		afterStockList = getStocDataByBomEntryId(stockDataList,afterBomentryId,stockIdStr,null);
        	}
        	
            log.info("getEditDataStock,stockIdStr = "+stockIdStr+",afterStockList="+(afterStockList == null?"null":afterStockList.toString()));
            // A bill with no material on its before lines falls back to the after entry's
            // material; if that is empty too, the bill is skipped.
            if (materialIdSet.isEmpty()) {
            	Long materialId = this.getLongId(bomEntryAfter, "entrymaterialid");
            	if (PlatformUtils.isNullLong(materialId) == false) {
            		materialIdSet.add(materialId);
            	}
            }

            if(materialIdSet.isEmpty()){
                continue;
            }
        	
        	// One batch id per stock bill, shared by every row created for it, including added
        	// materials below.
        	Long sameBatchId = ID.genLongId(); 

        	boolean isConfigBom = this.isConfigBom(beforeStockList.get(0));
        	List<Map<String,Object>> editList = null;
        	// With several materials on the same entry (as with feature entries), the lines are
        	// split per material; with one material the lists pass through unfiltered.
        	boolean isMulMaterial = materialIdSet.size() > 1; //是否存在多种物料
            Set<Long> addNewMaterialIdSet = new HashSet<Long>(16);
            for (Long materialId : materialIdSet) 
            {
                    List<Map<String,Object>> newBeforeStockList = this.filterStockListByMaterial(beforeStockList,materialId,isMulMaterial);
                    List<Map<String,Object>> newAfterStockList  = this.filterStockListByMaterial(afterStockList,materialId,isMulMaterial);

                    if(newBeforeStockList.isEmpty()){
                        continue;
                    }
        	        // Parent entry ids of the before lines narrow the parent-quantity query to the
        	        // lines these rows hang under.
        	        Set<Long> pstockEntryIdSet = this.getPStockEntryIdSet(newBeforeStockList);
        	        
        	        Map<String,Object> firstMap = newBeforeStockList.get(0);
        	        Long stockId = getLongValue(firstMap, "id");
                    String orderType = getStringValue(firstMap, "ordertype");
        	        BigDecimal parentQtyFz = BigDecimal.ONE;
        	        BigDecimal parentQtyFm = BigDecimal.ONE;
           
        	        Map<String,BigDecimal> parentMap;
        	        List<Map<String,Object>> beforeWsList = new ArrayList<>(16);	//变更前批量替换分录
        	        List<Map<String,Object>> afterWsList  = new ArrayList<>(16);    //变更后批量替换分录
        	        
        	        //获取父层级的需求数量
        	        parentMap = this.getparentQty(materialMasterId, versionId, auxpropertyId, 
        					                       newBeforeStockList, firstMap,
        					                       bomResultCacheMap, pmaterialCacheMap, pstockEntryIdSet);
        	        // The parent quantity sums the positive parent lines; it stays 1/1 when the
        	        // order's product is the BOM material or no parent line is found.
        	        parentQtyFz = parentMap.get("stockentry.qtynumerator");
        	        parentQtyFm = parentMap.get("stockentry.qtydenominator");

        	        boolean isNullWs = PlatformUtils.isNullList(beforeWsList) && PlatformUtils.isNullList(afterWsList);
        	        // Entry-level change in unit quantity, such as 1/2 to 3/4 giving 0.25; it is
        	        // pushed down to lower levels further below.
        	        BigDecimal totalDiffQty = getDiffQty(bomEntryBefore,bomEntryAfter,beforeWsList,afterWsList);
        	        boolean isWsDiff = this.chkWsHasDiff(beforeWsList,afterWsList);
        	        log.info("getEditDataStock,stockIdStr = "+stockIdStr+",totalDiffQty="
        	        		+totalDiffQty.toString()+",isWsDiff="+String.valueOf(isWsDiff));

                    boolean isDisable = false;
                    Set<Long> bomMaterialIdSet = new HashSet<>(16);
                    // Forward only: if the expanded after entry no longer yields this material,
                    // the material is being disabled, and the required quantity is forced to zero
                    // so every line is reduced.
                    if (isFroward)
                    {//正向变更,判断预计成品部件清单里是否有当前物料
                        List<DynamicObject> bomEntryList = new ArrayList<>(16);
                        if (needExpandBom) 
                        {
                            Date expandBomDate = this.getExpandBomDate(ecoBomEntryAfter,newBeforeStockList.get(0));
                            bomEntryList = this.getFeatureMaterialBomEntryList(bomEntryXXMap,bomEntryAfter,newBeforeStockList.get(0)
                                                                        ,bomResultCacheMap,expandBomDate,childBom,charaRuleMap,bomEntryBefore,0L);
                        }
                        else
                        {
                            bomEntryList.add(bomEntryAfter);
                        }
                        
                        bomMaterialIdSet = getBomEntryFeatureMaterialSet(bomEntryList);
                        // Example: the expansion yields materials 7 and 8 while the lines hold
                        // material 9, so 9 is disabled and 7 and 8 become candidates for addition
                        // below.
                        isDisable = !bomMaterialIdSet.contains(materialId);
                        if(isDisable) {
                            log.info("getEditDataStock,stockIdStr = "+stockIdStr+",isDisable=true,isDisable="+isDisable);
                            parentQtyFz = BigDecimal.ZERO;
                        }
                    }

            		// Spreads the difference over this bill's lines for this material and returns
            		// the grid rows.
            		editList = genStockEditDiffData(bomEntryBefore,bomEntryAfter,beforeWsList,afterWsList
            	        								,newBeforeStockList,newAfterStockList,parentQtyFz
                                                        ,parentQtyFm,ecoBomEntry,ecoBomEntryAfter,changeBill
                                                        ,childBom,orderType,xstockMap,sameBatchId,materialId,isDisable,filterObj);
            		if (editList.isEmpty() == false) {
            			gridList.addAll(editList);
            		}

                    // Lower levels are adjusted only when this level produced rows and has before
                    // lines.
                    if (isNullWs && PlatformUtils.isNullList(editList) == false && PlatformUtils.isNullList(newBeforeStockList) == false) {
                        //批量替换变更前和变更后都没有,此时需要往底下层递归
                        for (int i = 0; i < newBeforeStockList.size(); i++) 
                        {

                            Map<String, Object> stockDataMap = newBeforeStockList.get(i);
                            Long stockEntryId = this.getLongValue(stockDataMap, "stockentry");
                            String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "" , String.valueOf(materialId));
                            // Lines pending in an unaudited stock change are not pushed down to
                            // lower levels.
                            if (xstockMap.containsKey(xStockString)) 
                            {
                            	continue;
                            }
                            boolean isConverToXN = this.isConvertXN(stockDataMap, ecoBomEntry, ecoBomEntryAfter);
                            // In forward changes where the line or the after entry is jump-level,
                            // the next BOM level is expanded and missing lower-level lines are
                            // added with the conversion remark.
                            if (isConverToXN && isFroward) {
                            	Long pMaterialMasterId = materialId;
                                Date expandBomDate = this.getExpandBomDate(ecoBomEntryAfter,stockDataMap);
                            	
                            	List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom,stockDataMap,expandBomDate,
                            			      					  bomResultCacheMap,bomEntryAfter,pMaterialMasterId,false);
                                if (PlatformUtils.isNullList(bbdList) == false) {
                                	List<Map<String,Object>> addStockDataList = new ArrayList<>(bbdList.size());
                                	this.addBomNextResultToStock(stockDataMap, bbdList, addStockDataList, stockDataMap
                                			         ,sameBatchId, existsSet,ecoBomEntryAfter, changeBill,filterObj,gridList);
                                	if (addStockDataList.isEmpty() == false) {
                                		this.resetRemark(addStockDataList, convertXNRemark);
                                		gridList.addAll(this.convertAddData(addStockDataList, ecoBomEntryAfter, changeBill,filterObj));
                                	}
                                }
                            }

                            // When the entry quantity did not change, the full after quantity
                            // (forward) or before quantity (reverse) is used instead. Example: 1/2
                            // to 1/2 in a forward configuration gives 0.5.
                            if (totalDiffQty.compareTo(BigDecimal.ZERO) == 0) {
                                if (isFroward) {
                                    totalDiffQty = this.getDiffQty(null,bomEntryAfter,beforeWsList,afterWsList);
                                } else{
                                    totalDiffQty = this.getDiffQty(bomEntryBefore,null,beforeWsList,afterWsList);
                                }
                            }

                            // Lower levels are updated when the part stops being jump-level, when
                            // the material is disabled, or when the quantity changed. The change
                            // passed down is totalDiffQty times the parent numerator, over the
                            // parent denominator.
                            if (isConverToUnXN || isDisable || totalDiffQty.compareTo(BigDecimal.ZERO) != 0) 
                            {
                                stockId = this.getLongValue(stockDataMap, "id");
                                log.info("getEditDataStock,isjumplevel ,begin update nextdata,stockId = "+stockId+",stockDataMap="
                    						   +stockDataMap.toString());
                                if(isShowDetialLog()) {
                                	LogUtils.genLogs53(logs,stockDataMap);
                                }
       
                    			updateStockNextData(sameBatchId, MMCUtils.multiply(totalDiffQty,parentQtyFz), parentQtyFm
                    								  ,stockId, orderType,stockDataMap, gridList, 1
                    							      ,ecoBomEntry,ecoBomEntryAfter, changeBill,isConverToUnXN,isDisable,filterObj);

                            }
                        }
                    }

                    // Materials from the expansion that the bill does not hold yet are collected
                    // for adding after all materials are processed.
                    if (bomMaterialIdSet.isEmpty() == false) {
                        for (Long bomMaterialId : bomMaterialIdSet) {
                            if (materialIdSet.contains(bomMaterialId)) {
                                continue;
                            }

                            addNewMaterialIdSet.add(bomMaterialId);
                        }
                    }
            }
            
            // Each new material is added through getAddDataStock with the after entry rewritten to
            // it, and its rows get a remark that names the material.
            if (addNewMaterialIdSet.isEmpty() == false) {
                //此部分需要新增新物料
                Map<Object, DynamicObject> addMaterial = BusinessDataServiceHelper.loadFromCache("bd_material", "number",
                                new QFilter[] {new QFilter("id","in" ,addNewMaterialIdSet)});
                // 新增特征物料后进行下层展开时增加
                for (Long material : addNewMaterialIdSet) 
                {
                    String addFeatureMaterialRemark =String.format(
                                    ResManager.loadKDString("新增特征物料“%1$s”后进行下层展开时增加。", "GetEcoEffectOrderBusiness_22",
                                                    "mmc-pdm-business"),addMaterial.get(material).getString("number"));
                    List<Map<String,Object>> addStockDataList = this.getAddDataStock(beforeStockList,mftBomEntryMap,ecoBomEntryAfter,changeBill
                                ,mftBomMap,xstockMap,bomResultCacheMap,sameBatchId,wsMap,dataCacheMap
                                ,charaRuleMap,pmaterialCacheMap,material,filterObj);
                    if (addStockDataList.isEmpty() == false) {
                        this.resetRemark(addStockDataList, addFeatureMaterialRemark);
                    	gridList.addAll(addStockDataList);
                    }
                }

            }
        }

        if(this.isShowDetialLog()) {
        	LogUtils.genLogs52(logs,gridList);
        }
		return gridList;
	}

	/**
	 * 更新上一行数据变化的下一行数据内容
	 * @param level					递归层级,递归深度大于15时抛出异常,防止死循环
	 */
	private void updateStockNextData(Long sameBatchId, BigDecimal parentChangeQtyFz, BigDecimal parentChangeQtyFm,
			Long stockId, String orderType, Map<String, Object> parentStockMap,List<Map<String, Object>> gridList
			,int level,DynamicObject ecoBomEntryBefore,DynamicObject ecoBomEntryAfter,DynamicObject changeBill
			,boolean isConvertToUnXN,boolean isDisable,DynamicObject filterObj)
	{
		log.info("mmc-pdm-updateStockNextData:level ="+level+",stockId="
				 +stockId+",orderType="+orderType+",parentStockMap="+parentStockMap.toString()
				 +",isConvertToUnXN = "+isConvertToUnXN+",isDisable = "+isDisable+",filterObj = "+filterObj.getString("number"));
		// level starts at 1 from getEditDataStock and grows by one per jump-level layer; a call at
		// level 16 throws a business error naming the stock bill and line sequence.
		if(level > 15)
		{
			String billno = getStringValue(parentStockMap,"billno");
			int parentseq = getIntValue(parentStockMap,"stockentry.seq");
			
			String errorString = String.format(ResManager.loadKDString("组件清单“%1$s”在进行下层序号“%2$s”查找时存在死循环，请检查。", "GetEcoEffectOrderBusiness_25", 
					"mmc-pdm-business", new Object[0]),billno,parentseq);								
			throw new KDBizException(errorString);
		}
		level = level + 1;
		// Children are the lines of the same stock bill whose parent entry id is this line's stock
		// entry.
		Long stockEntryId = this.getLongValue(parentStockMap,"stockentry");
		//根据上一层获取数据
		List<Map<String, Object>> stockDataList = getMftStockDataByParent(stockId,orderType,stockEntryId);
		log.info("mmc-pdm-updateStockNextData:parentStockEntryId ="+stockEntryId+",stockId="
				 +stockId+",orderType="+orderType+",stockDataList="+stockDataList.toString());
		if (this.isShowDetialLog()) {
			String billno = getStringValue(parentStockMap,"billno");
			Long parentMaterialMasterId = this.getLongValue(parentStockMap, "stockentry.materielmasterid"); 
			LogUtils.genLogs54(logs,billno,orderType,stockEntryId,parentMaterialMasterId,stockDataList);
		}
		
		if (PlatformUtils.isNullList(stockDataList)) 
		{//没有数据,直接退出
			return;
		}

		// The old quantity was saved on the parent by setQtyValue; the new numerator shows whether
		// the parent dropped to zero.
		BigDecimal oldParentFz = getBigDecimalValue(parentStockMap, "oldqtynumerator");		
		BigDecimal oldParentFm = getBigDecimalValue(parentStockMap, "oldqtydenominator");
		BigDecimal newParentFz = getBigDecimalValue(parentStockMap, "stockentry.qtynumerator");

		// Rows created here point at the parent's own parentstockentryid when it has one,
		// otherwise at the parent line itself.
		Long parentStockEntryId = this.getParentStockEntryId(parentStockMap);
		Set<Long> bomEntryIdSet = this.getBomEntryIdSetFromStockList(stockDataList);
		// BOM entry quantities of the children, used when a child's change follows its own BOM
		// quantity rather than the parent's.
		Map<Long,Fraction> bomEntryMap = this.queryBomEntryQty(bomEntryIdSet);
		boolean isParentZero = newParentFz.compareTo(BigDecimal.ZERO) == 0;
		for (int i=0;i<stockDataList.size();i++) 
		{
			Map<String, Object> stockDataMap = stockDataList.get(i);
			// The queried map is changed in place so its batch id matches the rows of the upper
			// level.
			stockDataMap.put("samebatchid", sameBatchId); //同步批次相同
			BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
			
			// A disabled parent, or one that stops being jump-level, removes the child's whole
			// quantity.
			Fraction totalDiffFraction = this.getNextStockDiffQty(stockDataMap,isParentZero
					                                             , oldParentFz, oldParentFm, parentChangeQtyFz
					                                             , parentChangeQtyFm,bomEntryMap,isDisable || isConvertToUnXN);
			
			BigDecimal totalDiffFz = totalDiffFraction.getMole();
			BigDecimal totalDiffFm = totalDiffFraction.getDone();
			
			log.info("mmc-pdm-updateStockNextData:i ="+i+",totalDiffFz="
				+totalDiffFz.toString()+",totalDiffFm="+totalDiffFm.toString()+",oldParentFz="
				+oldParentFz.toString()+",oldParentFm="+oldParentFm.toString()+",parentChangeQtyFz="
				+parentChangeQtyFz.toString()+",parentChangeQtyFm="+parentChangeQtyFm.toString()
				+",stockDataMap="+(stockDataMap == null ?"null":stockDataMap.toString()));
			
			// A zero difference produces no row and stops the recursion on that branch.
			if (totalDiffFz.compareTo(BigDecimal.ZERO) != 0) 
			{
				// A positive difference gives an increase row ("A"), a negative one a decrease row
				// ("B") with the absolute value. Example: −1/2 with order quantity 10 gives a
				// change of 1/2 and a standard quantity of 5.
				String changeType = totalDiffFz.compareTo(BigDecimal.ZERO) > 0 ? "A" : "B";
				BigDecimal changeFz = totalDiffFz.abs();
				BigDecimal changeFm = totalDiffFm;
                BigDecimal changeStandQty = MMCUtils.multiplyAndDivide(changeFz,orderQty,changeFm);
				Map<String,Object> dataMap = copyMap(stockDataMap);
				String remark = String.format(
						ResManager.loadKDString("上层为跳层件，子层增加分子数量“%1$s”。",
								"GetEcoEffectOrderBusiness_26", "mmc-pdm-business"),
								changeFz);
				if (totalDiffFz.compareTo(BigDecimal.ZERO) < 0) {
					remark = String.format(
							ResManager.loadKDString("上层为跳层件，子层分子数量减少了“%1$s”。",
									"GetEcoEffectOrderBusiness_27", "mmc-pdm-business"),
									changeFz);
				}					

                if (isConvertToUnXN) {
                    remark = String.format(ResManager.loadKDString(
                            "上层物料从跳层件变更为非跳层件，将子层数据进行失效操作，减少分子数量[%1$s]",
                            "GetEcoEffectOrderBusiness_18", "mmc-pdm-business"),
                            changeFz);
                }

                if (isDisable) {
                    remark = String.format(ResManager.loadKDString(
                            "上层物料不存在于BOM展开清单中，将子层数据进行失效操作，减少分子数量[%1$s]",
                            "GetEcoEffectOrderBusiness_20", "mmc-pdm-business"),
                            changeFz);
                }

				dataMap.put("remark", remark);
				dataMap.put("parentstockentryid", parentStockEntryId);
				Map<String,Object> gridMap = this.genGrideDataMap(dataMap,ecoBomEntryBefore,ecoBomEntryAfter,changeBill
						                       ,null,null,null,changeType, changeFz, changeFm, changeStandQty,filterObj);
				gridList.add(gridMap);
				// Only jump-level children pass their own difference further down.
				if (this.getBooleanValue(stockDataMap, "stockentry.isjumplevel")) {
					this.updateStockNextData(sameBatchId,totalDiffFz,totalDiffFm,stockId
								,orderType,stockDataMap,gridList,level,ecoBomEntryBefore
								,ecoBomEntryAfter,changeBill,isConvertToUnXN,isDisable,filterObj);
				}
			}
		}
	}

    /**
     * Maps each BOM entry id to its numerator and denominator; ids that are not found have no
     * entry in the map.
     */
    private Map<Long, Fraction> queryBomEntryQty(Set<Long> bomEntryIdSet) {
        // 按BOM子项id取子项用量分子/分母
        Map<Long, Fraction> entryQtyMap = new HashMap<Long, Fraction>(16);
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);
        for (Map.Entry<Long, DynamicObject> maps : bomEntryMap.entrySet()) {
            DynamicObject bomEntry = maps.getValue();
            entryQtyMap.put(bomEntry.getLong("entryid"),
                    new Fraction(bomEntry.getBigDecimal("entryqtynumerator"), bomEntry.getBigDecimal("entryqtydenominator")));
        }
        return entryQtyMap;
    }

    /**
     * Change for one lower-level line. Disabling removes its whole numerator. When the child has a
     * quantity and the parent was not zero, or the parent change is not positive, the child scales
     * with the parent: change × childFz × parentFm ÷ (changeFm × childFm × parentFz). Example:
     * parent 2/1, child 4/1 and change +1/1 give 4/2 = 2. Otherwise the child follows its BOM
     * entry: change 1/1 times entry 3/2 gives 3/2.
     */
    private Fraction getNextStockDiffQty(Map<String, Object> stockDataMap, boolean isParentZero, BigDecimal parentFz, BigDecimal parentFm, BigDecimal parentChangeQtyFz,
            BigDecimal parentChangeQtyFm, Map<Long, Fraction> bomEntryMap, boolean isDisable) {
        // qty有两个场景 1：受上级影响 2：自身变化 标准用量变化(不受上级影响)
        BigDecimal fz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
        BigDecimal fm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
        
        // 失效子项 用量取负
        if (isDisable) {
            log.info("---getNextStockDiffQty----parentFz = 0,childChangeQty = 0");
            return new Fraction(BigDecimal.ZERO.subtract(fz), fm);
        }
        
        BigDecimal unitDiffFz = BigDecimal.ZERO, unitDiffFm = BigDecimal.ONE;
        if ((fz.compareTo(BigDecimal.ZERO) != 0 && !isParentZero) || (parentChangeQtyFz.compareTo(BigDecimal.ZERO) <= 0)) { // 受上级影响
            unitDiffFz = MMCUtils.multiply(parentChangeQtyFz, MMCUtils.multiply(fz, parentFm));
            unitDiffFm = MMCUtils.multiply(parentChangeQtyFm, MMCUtils.multiply(fm, parentFz));
        } else { // 自身变化
            Long bomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            Fraction bomEntryFraction = bomEntryMap.get(bomentryId);
            unitDiffFz = MMCUtils.multiply(parentChangeQtyFz, bomEntryFraction.getMole());
            unitDiffFm = MMCUtils.multiply(parentChangeQtyFm, bomEntryFraction.getDone());
        }
        return PlatformUtils.getDivideComQty(unitDiffFz, unitDiffFm);
    }

    private Set<Long> getBomEntryIdSetFromStockList(List<Map<String, Object>> stockDataList) {
        Set<Long> bomentryIdSet = new HashSet<Long>(16);
        for (Map<String, Object> stockDataMap : stockDataList) {
            bomentryIdSet.add(getLongValue(stockDataMap, "stockentry.bomentryid"));
        }
        return bomentryIdSet;
    }

    private void genNullWsList(List<Map<String, Object>> wsList, DynamicObject bomentry) {
        // 没有工位数据时，按BOM子项用量插入一条默认数据
        if (wsList.isEmpty()) {
            Map<String, Object> wsMap = new HashMap<String, Object>(16);
            wsMap.put("fworkentryqtyfz", bomentry.getBigDecimal("entryqtynumerator"));
            wsMap.put("fworkentryqtyfm", bomentry.getBigDecimal("entryqtydenominator"));
            wsMap.put("fworkstation", 0L);
            wsMap.put("fworkcenter", 0L);
            wsMap.put("fentryid", 0L);
            wsList.add(wsMap);
        }

    }

    /**
     * Entity used to generate new stock entry ids: "A" maps to pom_mftstock lines and any other
     * value to om_mftstock lines, mirroring getMftStockTag.
     */
    private String getStockEntryEntityName(String orderType) {
        if("A".equals(orderType)) {
        	return "pom_mftstock.stockentry";
        }
    	return"om_mftstock.stockentry";
    }

    /**
     * Builds one new stock line per workstation row from a reference line. The quantity is parent
     * quantity times the workstation numerator over the entry denominator, and the standard
     * quantity is order quantity times that. Example: parent 1/1, numerator 2, denominator 1 and
     * order quantity 10 give 2/1 and 20. Rows already present under the same parent entry are
     * skipped; new rows are appended to addStockDataList and also returned.
     */
    private List<Map<String, Object>> putAddStockDataMap(Map<String, Object> refStockDataMap, DynamicObject bomentry, List<Map<String, Object>> wsList,
            DynamicObject changeBill, DynamicObject ecoBomEntry, DynamicObject bom, BigDecimal parentQtyFz, BigDecimal parentQtyFm, List<Map<String, Object>> addStockDataList,
            Long sameBatchId, Set<String> existsSet, Long pStockEntryId) {
        genNullWsList(wsList, bomentry);
        List<Map<String, Object>> currentAddStockDataList = new ArrayList<Map<String, Object>>(16);
        
        Long childMaterialId = getLongId(bomentry, "entrymaterialid");
        for (int i = 0; i < wsList.size(); i++) {
            // 传入的参数，不能改值，否则其它地方便会出错
            Map<String, Object> dataMap = copyMap(refStockDataMap);
            Map<String, Object> wsMap = wsList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");
            
            //-----新增前check 目标版本中同层级是否已经存在
            String orderType = getStringValue(dataMap, "ordertype");
            Long stockId = getLongValue(refStockDataMap, "id");
            String stockNo = getStringValue(dataMap, "billno");
            
            // The key follows genExistsStockDataSet: order type, stock bill, BOM entry and
            // material, then the parent entry id.
            String existsKeySting = genExistsStockDataKeyString(orderType, stockId, bomentry.getLong("entryid"), childMaterialId);
            existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
            if (existsSet.contains(existsKeySting)) {
                // 原有子项已经存在这个物料
            	log.info("getAddDataStock,putAddStockDataMap,existsSet.contains(existsKeySting),stockNo=" + stockNo + ",childMaterialId=" + childMaterialId + ",existsKeySting=" + existsKeySting);
            	if (isShowDetialLog()) {
            		LogUtils.genLogs13(logs, refStockDataMap, ecoBomEntry, childMaterialId);            		
            	}
                continue;
            }
            BigDecimal workEntryQtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
            BigDecimal orderQty = getBigDecimalValue(dataMap, "qty");//发料总量
            
            BigDecimal fm = bomentry.getBigDecimal("entryqtydenominator");
            Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workEntryQtyFz, fm);
            BigDecimal fz = fraction.getMole();
            fm = fraction.getDone();
            
            BigDecimal standqty = MMCUtils.multiplyAndDivide(orderQty, fz, fm);// 标准用量
            
            dataMap.put("stockentry.oprworkcenter", bomWorkCenter);
            dataMap.put("stockentry.workstation", bomWorkStation);
            // 设置新增行的分子、分母、标准用量等字段
            setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, bomentry.getString("entryqtytype"),
                    bomWorkCenter, bomWorkStation, sameBatchId);
            String remark = ResManager.loadKDString("新增组件数据", "GetEcoEffectOrderBusiness_03", "mmc-pdm-business");
            dataMap.put("remark", remark);
            dataMap.put("parentstockentryid", 0L);
            dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));// 为了后面可以做树型设置
            // Links the new line under the parent line its quantity came from; the id is 0 when
            // the order's product is the BOM material.
            dataMap.put("stockentry.pstockentryid", pStockEntryId);

            addStockDataList.add(dataMap);
            currentAddStockDataList.add(dataMap);
            log.info("getAddDataStock,stockNo=" + stockNo + ",childMaterialId=" + childMaterialId + ",workEntryQtyFz=" + (workEntryQtyFz == null ? "null" : workEntryQtyFz.toString()) + ",fz=" + (fz == null ? "null" : fz.toString()) + ",fm=" + (fm == null ? "null" : fm.toString()) + ",bomWorkStation=" + (bomWorkStation == null ? "null" : bomWorkStation.toString()));
        }
        return currentAddStockDataList;
    }

    /**
     * Returns 0 when the line may be disabled. It returns 1 when demand does not exceed the issued
     * quantity (for example demand 10, issued 10), 2 when the numerator is zero or negative, and 3
     * when an unaudited stock change already touches it. The checks run in that order.
     */
    private int chkIsDisabled(Map<String, Object> stockDataMap, Map<String, String> xstockMap) {
        
    	BigDecimal demandQty = getBigDecimalValue(stockDataMap, "stockentry.demandqty");
        BigDecimal actIssueQty = getBigDecimalValue(stockDataMap, "stockentry.actissueqty");
        
        if (demandQty.compareTo(actIssueQty) <= 0) {
            return 1;
        }
        
        BigDecimal fz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
        if (fz.compareTo(BigDecimal.ZERO) <= 0) {
            return 2;
        }
        
        // 物料已被全部删除的数据不再处理
        String stockEntryId = String.valueOf(getLongValue(stockDataMap, "stockentry"));
        String orderType = getStringValue(stockDataMap, "ordertype");
        String materialId = String.valueOf(getLongValue(stockDataMap, "stockentry.materielmasterid"));
        String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);
        if (xstockMap.containsKey(xStockString)) {
            return 3;
        }
        return 0;
    }

    /**
     * 生成已经存在的子项组合键（发料类型、订单id、BOM子项id、物料、上级分录id）
     * 带下层
     */
    private Set<String> genExistsStockDataSet(List<Map<String, Object>> stockDataList, Long parentEntryId, Map<String, List<Map<String, Object>>> childStockListMap) {
        int size = stockDataList.size();
        Set<String> existsSet = new HashSet<String>(size);
        
        Set<Long> thisNextEntryIdSet = new HashSet<Long>(16);
        // With a parent entry id, descendant entry ids are gathered level by level; the loop stops
        // when a pass finds nothing new or after 11 passes.
        if (!PlatformUtils.isNullLong(parentEntryId)) {
	        int loop = 0;
	        thisNextEntryIdSet.add(parentEntryId);
	        boolean isfind = false;
	        do {
	        	isfind = false;
	        	for (int i = 0; i < size; i++) {
		            Map<String, Object> stockDataMap = stockDataList.get(i);
		            Long stockEntryId = getLongValue(stockDataMap, "stockentry");
		            Long pstockEntryId = getLongValue(stockDataMap, "stockentry.pstockentryid");
		            if (thisNextEntryIdSet.contains(pstockEntryId)) {
		            	if (thisNextEntryIdSet.add(stockEntryId)) {
		                	isfind = true;
		            	}
		            }
		        }
	        	loop++;
	        } while(isfind && loop<=10);
	    }
        
        // 发料类型 生产订单id BOM id 物料
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String orderType = getStringValue(stockDataMap, "ordertype");
            Long stockId = getLongValue(stockDataMap, "id");
            Long bomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            Long materialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
            Long pstockEntryId = getLongValue(stockDataMap, "stockentry.pstockentryid");
            String keyString = genExistsStockDataKeyString(orderType, stockId, bomentryId, materialId);
            String keyStringFull = getUnionString(keyString, nullValue(pstockEntryId));
            
            // Only the first line seen for each key is recorded in childStockListMap.
            if (existsSet.add(keyStringFull)) {
                addStockMapToList(childStockListMap, keyStringFull, stockDataMap);
            }
            
            if (thisNextEntryIdSet.contains(pstockEntryId)) { // parentEntryId的下级也按parentEntryId生成一次
                keyStringFull = getUnionString(keyString, nullValue(parentEntryId));
                if (existsSet.add(keyStringFull)) {
                    addStockMapToList(childStockListMap, keyStringFull, stockDataMap);
                }
            }
        }
        return existsSet;
    }
    
    private void addStockMapToList(	Map<String, 
    		List<Map<String, Object>>> childStockListMap, 
    		String keyString, 
    		Map<String, Object> valueMap) {
    	// No-op when the caller does not want lines grouped by key.
    	if (childStockListMap == null) {
    		return;
    	}
        List<Map<String, Object>> list = childStockListMap.get(keyString);
        if (list == null) {
        	list = new ArrayList<Map<String, Object>>(16);
        }
        list.add(valueMap);
        childStockListMap.put(keyString, list);
    }    

    /**
     * Builds "B" rows that bring the lines of the change entry's BOM entry to zero. Each line's
     * map is changed in place (remark, batch id, parent entry) before it becomes a row, and
     * jump-level lines also bring in their lower-level lines through findNextStockData.
     */
    private List<Map<String, Object>> getDisableDataStock(List<Map<String, Object>> stockDataList, DynamicObject bomEntry,
            DynamicObject ecoBomEntry, DynamicObject changeBill, Map<String, String> xstockMap,
            Long parentSameBatchId,
            DynamicObject filterObj) {
        Long bomentryId = ecoBomEntry.getLong("bomentry");
        List<Map<String, Object>> disableDataStockList = new ArrayList<Map<String, Object>>(16);
        String changeType = "B";//B版本
        Map<String, Long> bomentrySameBatchIdMap = new HashMap<String,Long>(16);
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long stockBomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            // Lines on other BOM entries are ignored even when they are passed in.
            if (!stockBomentryId.equals(bomentryId)) {
                continue;
            }
            int isDisabledValue = chkIsDisabled(stockDataMap, xstockMap);
            if (isShowDetialLog()) {
        		LogUtils.genLogs31(logs, stockDataMap, bomEntry, ecoBomEntry, isDisabledValue, xstockMap);
            }
            
            if (isDisabledValue != 0) {
                log.info("getDisableDataStock,chkIsDisabled = true bomentryId=" + bomentryId.toString());
                continue;
            }
            Long stockId = getLongValue(stockDataMap, "id");
            
            // 获取同一个量(上级影响,自身变化)失效的子项
            String keys = PlatformUtils.getUnionString(stockId, bomentryId);
            // With a parent batch id every line joins it; otherwise the line keeps a batch id it
            // already carries or gets a new one.
            Long sameBatchId = parentSameBatchId;
            if (!parentSameBatchId.equals(0L)) {// 上级影响 赋值父的samebatchid
				initStockDataSameBatchId(stockDataMap, parentSameBatchId);
				sameBatchId = parentSameBatchId;
            } else {// 自身影响
            	 sameBatchId = initStockDataSameBatchId(stockDataMap, null);
            }
           
            // 处理后面失效的编码一样
            Long sameBatchId2 = bomentrySameBatchIdMap.get(keys);
            // The first batch id seen for a stock bill and BOM entry pair is reused for later
            // lines of the same pair, so they stay in one batch.
            if(PlatformUtils.isNullLong(sameBatchId2)) {
            	bomentrySameBatchIdMap.put(keys, sameBatchId);
            } else {
            	sameBatchId = sameBatchId2;
            }
            
            // 01.设置samebatchid
            stockDataMap.put("samebatchid", sameBatchId);
            disableDataStockList.add(stockDataMap);
            
            // 失效数据remark和parentstockentryid要更新
            String remark = ResManager.loadKDString("失效组件数据", "GetEcoEffectOrderBusiness_05", "mmc-pdm-business");
            stockDataMap.put("remark", remark);
            stockDataMap.put("parentstockentryid", 0L);//为前台生成视图 先赋值
            stockDataMap.put("samebatchid", sameBatchId);
            
            // 02.isjumplevel的级联处理
            if (getBooleanValue(stockDataMap, "stockentry.isjumplevel")) {
            	log.info("getDisableDataStock,isjumplevel = true bomentryId=" + bomentryId.toString());
                stockId = getLongValue(stockDataMap, "id");
                String orderType = getStringValue(stockDataMap, "ordertype");
                Long topStockEntryId = getLongValue(stockDataMap, "stockentry");
                Long currentStockEntryId = topStockEntryId;
                if (isShowDetialLog()) {
                	LogUtils.genLogs32(logs, stockDataMap);                	
                }
                // Lower levels share this batch and point at this line as their top parent.
                findNextStockData(stockDataList, stockId, orderType, currentStockEntryId, disableDataStockList, 0, sameBatchId, topStockEntryId);
            }   
        }
        // Lines found by findNextStockData are appended to disableDataStockList, so they become
        // rows here too.
        List<Map<String, Object>> gridList = new ArrayList<Map<String, Object>>(disableDataStockList.size());
        for (int i = 0; i < disableDataStockList.size(); i++) {
            Map<String, Object> stockDataMap = disableDataStockList.get(i);
            Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, 
            		null, null, changeType,
                    getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
                    getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"),
                    getBigDecimalValue(stockDataMap, "stockentry.standqty"), 
                    filterObj);
            // 失效子项的分子、需求数量置为0，分母保持不变
            gridMap.put("qtynumerator", BigDecimal.ZERO);
            gridMap.put("demandqty", BigDecimal.ZERO);
            gridMap.put("entryqtynumerator2", BigDecimal.ZERO);
            gridList.add(gridMap);
        }
        
        // 失效行项的详细日志
        if (isShowDetialLog()) {
    		LogUtils.genLogs35(logs, gridList);  
        }
        return gridList;
    }

	/**
	 * 生成返回数据
	 * 
	 * @param stockDataMap
	 *            当前数据
	 * @param ecoBomEntry
	 *            变更前分录
	 * @param ecoBomEntryAfter
	 *            变更后分录
	 * @param ecoBill
	 *            工程变更单
	 * @param bomEntry
	 *            bom子项分录
	 * @param bom
	 *            bom
	 * @param workStationEntryMap
	 * @param changeType
	 * @param changeQtyFz
	 * @param changeQtyFm
	 * @param changeStandQty
	 * @param filterObj
	 * @return
	 */
	private Map<String, Object> genGrideDataMap(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry,
			DynamicObject ecoBomEntryAfter, DynamicObject ecoBill, DynamicObject bomEntry, DynamicObject bom,
			Map<String, Object> workStationEntryMap, String changeType, BigDecimal changeQtyFz, BigDecimal changeQtyFm,
			BigDecimal changeStandQty, DynamicObject filterObj) {
		// Copies stock-line fields into a grid row and adds the change. For "C" rows, issue
		// quantities and stock-side fields are zero because the line does not exist yet. A given
		// bomEntry overrides stock-line values for child BOM, jump level, quantity type, version,
		// aux property and replacement fields. New quantity and demand are recomputed at the end.
		Map<String, Object> gridMap = new HashMap<String, Object>(128);
		gridMap.put("org", stockDataMap.get("org"));
		gridMap.put("ecochangebillno", ecoBill.get("billno"));
		gridMap.put("ecochangebillstatus", ecoBill.get("billstatus"));
		gridMap.put("orderbillno", stockDataMap.get("orderno"));
		// Entry mode "C" is shown as "B"; every other mode is copied as is.
		gridMap.put("entrymode",
				("C".equals(ecoBomEntry.getString("entrymode")) ? "B" : ecoBomEntry.getString("entrymode")));
		gridMap.put("changetype", changeType);// 变更类型
		gridMap.put("changeqtynumerator", changeQtyFz);
		gridMap.put("changeqtydenominator", changeQtyFm);
		gridMap.put("changestandqty", changeStandQty);// 变更基准量
		gridMap.put("material", stockDataMap.get("stockentry.materialid"));// 物料
		gridMap.put("materialmasterid", stockDataMap.get("stockentry.materielmasterid"));// 变更前物料主数据ID
		gridMap.put("unit", stockDataMap.get("stockentry.materialunitid"));
		gridMap.put("qtynumerator", stockDataMap.get("stockentry.qtynumerator"));// 用量分子
		gridMap.put("qtydenominator", stockDataMap.get("stockentry.qtydenominator"));// 用量分母
		gridMap.put("productmaterialmft", stockDataMap.get("productid"));// 产品物料
		gridMap.put("productunit", stockDataMap.get("unitid"));// 产品单位
		gridMap.put("orderqty", stockDataMap.get("qty"));// 订单申请量
		gridMap.put("fixscrap", stockDataMap.get("stockentry.fixscrap"));// 固定损耗
		gridMap.put("scraprate", stockDataMap.get("stockentry.scraprate"));// 损耗率（%）
		gridMap.put("demandqty", stockDataMap.get("stockentry.demandqty"));// 需求量
		gridMap.put("unissueqty", ("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.unissueqty")));// 未发数量
		gridMap.put("actissueqty",
				("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.actissueqty")));// 已发数量
		gridMap.put("childbomid", (bomEntry == null ? stockDataMap.get("stockentry.childbomid") : bomEntry.get("bomid")));
		gridMap.put("demanddate", stockDataMap.get("stockentry.demanddate"));// 需求日期
		// 生效日期，优先取变更后分录
		gridMap.put("acttime", (ecoBomEntryAfter == null ? ecoBomEntry.get("acttime") : ecoBomEntryAfter.get("acttime")));
		gridMap.put("workcenter", stockDataMap.get("stockentry.oprworkcenter"));// 生产工作中心
		// 工作中心
		gridMap.put("bomworkcenter", getBomWorkCenterId(bomEntry, workStationEntryMap, stockDataMap));
		gridMap.put("workstation", stockDataMap.get("stockentry.workstation"));// 工序
		gridMap.put("bomworkstation", getBomWorkStationId(bomEntry, workStationEntryMap, stockDataMap));
		// 父项物料
		gridMap.put("parentmaterial", getParenaMaterialMftId(stockDataMap, bom));
		gridMap.put("isjumplevel",
				(bomEntry == null ? stockDataMap.get("stockentry.isjumplevel") : bomEntry.get("entryisjumplevel")));// 跳层
		gridMap.put("stockno", stockDataMap.get("billno"));// 组件需求清单编号
		gridMap.put("configuredcode", stockDataMap.get("stockentry.entryconfiguredcode"));// 配置属性编码
		gridMap.put("mftbom", getEcoPEntryBomId(ecoBill, ecoBomEntry.getLong("ecobomid")));// 变更前BOM
		gridMap.put("productbom", stockDataMap.get("bomid"));// 产品BOM
		gridMap.put("productconfiguredcode", stockDataMap.get("configuredcode"));// 产品配置属性编码
		gridMap.put("productworkcenter", stockDataMap.get("orderentryid.workcenter"));// 产品生产工作中心
		gridMap.put("transactiontype", stockDataMap.get("transactiontypeid"));// 生产类型
		gridMap.put("ordertype", stockDataMap.get("ordertype"));// 订单类型
		gridMap.put("stockseq", stockDataMap.get("stockentry.seq"));// 组件需求清单分录序号
		gridMap.put("entryqtytype",
				(bomEntry == null ? stockDataMap.get("stockentry.qtytype") : bomEntry.get("entryqtytype")));// 用量类型
		// 分录用量分子
		gridMap.put("entryqtynumerator", ecoBomEntry.get("entryqtynumerator"));
		gridMap.put("entryqtynumerator2",
				(ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtynumerator")
						: ecoBomEntryAfter.get("entryqtynumerator")));
		// 分录用量分母
		gridMap.put("entryqtydenominator", ecoBomEntry.get("entryqtydenominator"));
		gridMap.put("entryqtydenominator2",
				(ecoBomEntryAfter == null ? ecoBomEntry.get("entryqtydenominator")
						: ecoBomEntryAfter.get("entryqtydenominator")));
		gridMap.put("stockid", stockDataMap.get("id"));
		gridMap.put("stockentryid", stockDataMap.get("stockentry"));
		gridMap.put("orderid", stockDataMap.get("orderid"));
		gridMap.put("orderentryid", stockDataMap.get("orderentryid"));
		// BOM分录内码
		gridMap.put("bomentryid",
				bomEntry == null ? stockDataMap.get("stockentry.bomentryid") : bomEntry.getLong("entryid"));
		// oldbomentryid keeps the line's own BOM entry, so getRemarkFromGridMap can note when the
		// row moves to another entry.
		gridMap.put("oldbomentryid", stockDataMap.get("stockentry.bomentryid"));
		// 工程变更单
		gridMap.put("ecoid", ecoBill.getLong("id"));
		// 变更前工程变更单变更分录
		gridMap.put("ecopentyrid", getEcoPEntryId(ecoBill, ecoBomEntry.getLong("ecobomid")));
		gridMap.put("ecobomentryid", ecoBomEntry.get("entryid"));// 变更前BOM分录内码
		gridMap.put("afterecobomentryid",
				(ecoBomEntryAfter == null ? (Object) Long.valueOf(0) : ecoBomEntryAfter.get("entryid")));// 变更后BOM分录内码
		gridMap.put("xstockbillno", getXStockBillNo(stockDataMap));
		gridMap.put("samebatchid", stockDataMap.get("samebatchid"));
		// 备注信息:
		gridMap.put("remark", getStringValue(stockDataMap, "remark"));
		// 组件需求清单分录的上级分录内码:
		gridMap.put("parentstockentryid", getLongValue(stockDataMap, "parentstockentryid"));
		// 组件需求清单上级分录内码
		gridMap.put("pstockentryid", getLongValue(stockDataMap, "stockentry.pstockentryid"));
		// Runs after remark is set from the stock map, so the BOM-entry note is appended to any
		// remark already there.
		gridMap.put("remark", getRemarkFromGridMap(gridMap));
		// 变更原材料
		Long changeMaterialId = getChangeMaterial(ecoBomEntry, ecoBomEntryAfter);
		// Falls back to the stock line's material when the change entry carries none.
		if (PlatformUtils.isNullLong(changeMaterialId)) {
			changeMaterialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
		}
		gridMap.put("changematerial", changeMaterialId);
		gridMap.put("stockmaterial",
				("C".equals(changeType) ? Long.valueOf(0) : stockDataMap.get("stockentry.materialid")));
		gridMap.put("stockmaterialunit",
				("C".equals(changeType) ? Long.valueOf(0) : stockDataMap.get("stockentry.materialunitid")));
		gridMap.put("stockqtynumerator",
				("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.qtynumerator")));
		gridMap.put("stockqtydenominator",
				("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.qtydenominator")));
		gridMap.put("entrygroupno", ecoBomEntry.get("entrygroupno"));// 分录组号
		gridMap.put("entryrefno", ecoBomEntry.get("entryrefno"));// 用量引用编号
		// （使用BOM分录预设值）
		gridMap.put("bomchildversion",
				bomEntry == null ? getLongValue(stockDataMap, "stockentry.bomreversion") : getLongId(bomEntry, "entryversion"));
		// 使用BOM分录预设值，如果当前BOM中没有查到则，从清单单据取
		gridMap.put("auxproperties", (bomEntry == null ? getLongValue(stockDataMap, "stockentry.childauxpropertyid")
				: getLongId(bomEntry, "auxpropertyid")));// 辅助属性（使用BOM分录预设值）
		gridMap.put("afterreplaceplan",
				bomEntry == null ? getLongValue(stockDataMap, "stockentry.replaceplan") : getLongId(bomEntry, "entryreplaceplan"));// 替代计划
		gridMap.put("afterreppriority", (bomEntry == null ? getIntValue(stockDataMap, "stockentry.priority")
				: bomEntry.getInt("reppriority")));// 优先级
		gridMap.put("afterisreplaceplanmm", (bomEntry == null ? getBooleanValue(stockDataMap, "stockentry.ismainreplace")
				: bomEntry.getBoolean("entryisreplaceplanmm")));// 主替代料
		gridMap.put("entrytype", ecoBomEntry.getString("entrytype"));// 分录类别
		// 变更物料代码:
		gridMap.put("changeentrynumber", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "number"));
		// 变更物料名称
		gridMap.put("changeentryname", getChangeEntry(ecoBomEntry, ecoBomEntryAfter, "name"));
		// 特征类型
		gridMap.put("featuretype", (bomEntry == null ? getLongId(ecoBomEntry, "featuretype") : getLongId(bomEntry, "featuretype")));
		// 导入过滤条件：
		gridMap.put("ecorequirefilter", filterObj.getPkValue());
		// 锁定标记列
		gridMap.put("islock", Boolean.FALSE);
		// 重新计算新用量和需求量
		reCalNewStockQty(gridMap);
		return gridMap;
	}

	/**
	 * New quantity after the change. "C" takes the change as the whole new quantity, "D" keeps the
	 * stock quantity, "A" adds and "B" subtracts. Example: stock 1/2 with a "B" change of 1/4
	 * gives 1/4, and order quantity 8 then gives demand 2. Negative results are set to zero.
	 */
	private void reCalNewStockQty(Map<String, Object> gridMap) {
		BigDecimal stockEntryfz = PlatformUtils.getBigDecimalValue(gridMap, "stockqtynumerator");
		BigDecimal stockEntryfm = PlatformUtils.getBigDecimalValue(gridMap, "stockqtydenominator");
		BigDecimal changefz = PlatformUtils.getBigDecimalValue(gridMap, "changeqtynumerator");
		BigDecimal changefm = PlatformUtils.getBigDecimalValue(gridMap, "changeqtydenominator");
		BigDecimal orderQty = PlatformUtils.getBigDecimalValue(gridMap, "orderqty");
		BigDecimal newfz = BigDecimal.ZERO;
		BigDecimal newfm = BigDecimal.ONE;
		String changeType = PlatformUtils.getStringValue(gridMap, "changetype");
		if ("C".equals(changeType)) {
			newfz = changefz;
			newfm = changefm;
		} else if ("D".equals(changeType)) {
			//原用量
			newfz = stockEntryfz;
			newfm = stockEntryfm;
		} else {
			if ("B".equals(changeType)) {
				changefz = BigDecimal.ZERO.subtract(changefz);
			}
			Fraction fraction = PlatformUtils.qtyAdd(stockEntryfz, stockEntryfm, changefz, changefm);
			newfz = fraction.getMole();
			newfm = fraction.getDone();
		}
		if (newfz.compareTo(BigDecimal.ZERO) < 0) {
			newfz = BigDecimal.ZERO;
		}
		gridMap.put("qtynumerator", newfz);
		gridMap.put("qtydenominator", newfm);
		gridMap.put("demandqty", MMCUtils.multiplyAndDivide(orderQty, newfz, newfm));
	}

	/**
	 * The after entry's material wins when an after entry is given.
	 */
	private Long getChangeMaterial(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {
		return ecoBomEntryAfter == null ? getLongId(ecoBomEntry,"entrymaterial") : getLongId(ecoBomEntryAfter, "entrymaterial");
	}

	/**
	 * 变更分录信息
	 */
	private Object getChangeEntry(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter, String fieldNumber) {
		//特征类
		if ("B".equals(ecoBomEntry.getString("entrytype"))) {
			//优先取变更后
			Long featureTypeId = ecoBomEntryAfter == null ? ecoBomEntry.getLong("featuretype") :ecoBomEntryAfter.getLong("featuretype");
			// Feature-type entries show the feature type's number or name; other entries show the
			// material's, preferring the after entry in both cases.
			DynamicObject featureType = BusinessDataServiceHelper.loadSingleFromCache(featureTypeId,
					"mpdm_featuretype", "id,number,name");
			return featureType.getString(fieldNumber);
		} else {
			//物料，优先取变更后
			Long materialId = ecoBomEntryAfter == null ?ecoBomEntry.getLong("entrymaterial") : ecoBomEntryAfter.getLong("entrymaterial");
			DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId,
					"bd_material", "id,number,name");
			return material.getString(fieldNumber);
		}
	}

	/**
	 * 备注信息
	 * @param gridMap
	 * @return
	 */
	private String getRemarkFromGridMap(Map<String, Object> gridMap) {
		// For "A", "B" and "D" rows whose BOM entry differs from the line's original entry, a note
		// is appended after a comma, or used alone when the remark is empty.
		if(gridMap == null) {
			return "";
		}
		String remark = getStringValue(gridMap, "remark");
		String changeType = getStringValue(gridMap, "changetype");
		if (changeType.equals("A") || changeType.equals("B") || changeType.equals("D")) {
			// 校验BOM分录ID是否一致
			Long bomentryId1 = getLongValue(gridMap, "bomentryid");
			Long bomentryId2 = getLongValue(gridMap, "oldbomentryid");
			if (!bomentryId1.equals(bomentryId2)) {
				String remark1 = ResManager.loadKDString("BOM分录ID进行了调整。", "GetEcoEffectOrderBusiness_10",
						"mmc-pdm-business", new Object[0]);
				if ("".equals(remark)) {
					remark = remark1;
				} else {
					remark = remark + "," + remark1;
				}
			}
		}
		return remark;
	}

	/**
	 * The value comes from the stock line's operation work center.
	 */
	private Long getBomWorkCenterId(DynamicObject bomentry, Map<String, Object> workStationEntryMap, Map<String, Object> stockDataMap) {
		// 从清单单据获取
		return getLongValue(stockDataMap, "stockentry.oprworkcenter");
	}

	private Long getBomWorkStationId(DynamicObject bomentry, Map<String, Object> workStationEntryMap, Map<String, Object> stockDataMap) {
		// 从清单单据获取
		return getLongValue(stockDataMap, "stockentry.workstation");
	}

	/**
	 * 根据影响记录查询父项物料
	 * @param stockDataMap
	 * @param bom
	 * @return
	 */
	private Object getParenaMaterialMftId(Map<String, Object> stockDataMap, DynamicObject bom) {
		//如果没有发现bom相关记录，使用清单中记录的父项值
		if (bom == null) {
			// Without a BOM, the stock line's own parent material is kept.
			return stockDataMap.get("stockentry.parentmaterial");
		}
		DynamicObject materialMft = bom.getDynamicObject("material");
		if (materialMft == null) {
			// A BOM with no manufacturing material is resolved through the org and material
			// master; getMateriaMftId throws when no record exists.
			DynamicObject material = bom.getDynamicObject("materialid");
			return getMateriaMftId(getLongValue(stockDataMap, "org"), material.getLong("id"));
		}
		return materialMft.getPkValue();
	}
	/**
	 * 获取影响单据的编号
	 * @param stockDataMap
	 * @return
	 */
	private String getXStockBillNo(Map<String, Object> stockDataMap) {
		// Returns an empty string, so every grid row gets an empty xstockbillno.
		return "";
	}

	/**
	 * 重新初始化同批次ID
	 * @param stockDataMap
	 * @param sameBatchId
	 */
	private Long initStockDataSameBatchId(Map<String, Object> stockDataMap, Long sameBatchId) {
		// A null or zero id means: keep the line's own batch id, or create one if it has none.
		if (PlatformUtils.isNullLong(sameBatchId)) {
			if (stockDataMap.containsKey("samebatchid")) {
				sameBatchId = getLongValue(stockDataMap, "samebatchid");
			}
			if (PlatformUtils.isNullLong(sameBatchId)) {
				sameBatchId = ID.genLongId();
			}
			stockDataMap.put("samebatchid", sameBatchId);
		} else {
			stockDataMap.put("samebatchid", sameBatchId);
		}
		return sameBatchId;
	}

	/**由订单分录得到其下属子分录
	 * 
	 * @param stockDataList 用于查找组件清单编号的数据
	 * @param stockId  组件清单ID
	 * @param orderType 订单类型	
	 * @param pStockEntryId 父项分录ID
	 * @param returnDataStockList 返回的失效子项
	 * @param loopcount 防止死循环
	 * @param sameBatchId
	 * @param topStockEntryId
	 */
	private void findNextStockData(List<Map<String, Object>> stockDataList, Long stockId, String orderType,
			Long pStockEntryId, List<Map<String, Object>> returnDataStockList, int loopcount, Long sameBatchId, Long topStockEntryId) {
		// loopcount grows by one per level and siblings receive the same value, so it measures
		// depth. Beyond 2000 a business error names the stock bill and parent entry.
		if (loopcount > 2000) {
			String billno = getStockBillNo(stockDataList, stockId, orderType);
			String errorString = String.format(ResManager.loadKDString("组件清单“%1$s”在进行下层分录ID“%2$s”查找时存在死循环，请检查数据。",
					"GetEcoEffectOrderBusiness_02", "mmc-pdm-business", new Object[0]), billno, pStockEntryId);
			throw new KDBizException(errorString);
		}
		loopcount += 1;
		// 通过辅助列表取影响子项
		List<Map<String, Object>> nextStockDataList = getMftStockDataByParent(stockId, orderType, pStockEntryId);
		log.info("getDisableDataStock,findNextStockData , stockId=" + stockId + ", orderType=" + orderType
				+ ", pStockEntryId=" + pStockEntryId);
		log.info("getDisableDataStock,findNextStockData , loopcount=" + loopcount + ",nextStockDataList="
				+ nextStockDataList.toString());
		if (isShowDetialLog()) {
			String billno = getStockBillNo(stockDataList, stockId, orderType);
			LogUtils.genLogs33(logs, billno, orderType, pStockEntryId, nextStockDataList);
		}
		if (PlatformUtils.isNullList(nextStockDataList)) {
			return;
		}
		// 重新获取下层的影响清单
		Map<String, String> nextXStockMap = getXStockDataMap(nextStockDataList);
		// Children are checked against their own pending changes, since they may not appear in the
		// caller's pending-change map.
		for (int i = 0; i < nextStockDataList.size(); i++) {
			Map<String, Object> stockDataMap = nextStockDataList.get(i);
			int isDisabledValue = chkIsDisabled(stockDataMap, nextXStockMap);
			// Children that cannot be disabled are skipped, and their own children are not
			// searched.
			if (isDisabledValue != 0) {
				// 生成详细日志
				if (isShowDetialLog()) {
					LogUtils.genLogs34(logs, isDisabledValue, nextXStockMap, stockDataMap);
				}
				// 不做处理，继续查找
				continue;
			}
			// 说明当前数据(父项为跳层件)数据失效，需要展示
			String remark = ResManager.loadKDString("父项为跳层件，子层组件数据失效。",
					"GetEcoEffectOrderBusiness_06", "mmc-pdm-business", new Object[0]);
			// 备注：
			stockDataMap.put("remark", remark);
			// 父项分录
			stockDataMap.put("parentstockentryid", topStockEntryId);
			stockDataMap.put("samebatchid", sameBatchId);
			returnDataStockList.add(stockDataMap);
			//当前分录是跳层，需要继续查找
			if (getBooleanValue(stockDataMap, "stockentry.isjumplevel")) {
				Long currentStockId = getLongValue(stockDataMap, "stockentry");
				// 查找详细日志：
				if (isShowDetialLog()) {
					LogUtils.genLogs32(logs, stockDataMap);
				}
				findNextStockData(stockDataList, stockId, orderType, currentStockId, returnDataStockList, loopcount,
						sameBatchId, topStockEntryId);
			}
		}

	}

	/**
	 * Used only in messages; returns "" when no line has this stock id and order type.
	 */
	private String getStockBillNo(List<Map<String, Object>> stockDataList, Long stockId, String orderType) {
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			if (stockId.equals(getLongValue(stockDataMap, "id"))
					&& orderType.equals(getStringValue(stockDataMap, "ordertype"))) {
				return getStringValue(stockDataMap, "billno");
			}
		}
		return "";

	}

	/**取bbdList中所有元素对应的BOM分录ID
	 * @param bbdList
	 * @return
	 */
	private Set<Long> getBomEntryIdSetFrombbdList(List<BomBaseData> bbdList) {
		int size = bbdList.size();
		Set<Long> entryIdSet = new HashSet<Long>(size);
		for (int i = 0; i < size; i++) {
			BomBaseData bbd = bbdList.get(i);
			Long bomEntryId = bbd.getBomEntryId();
			entryIdSet.add(bomEntryId);
		}
		return entryIdSet;

	}

	private Long getParentStockEntryId(Map<String, Object> parentMap) {
		// The line's parentstockentryid wins; a line without one is its own parent, so rows built
		// under it point at the topmost line.
		Long parentStockEntryId = getLongValue(parentMap, "parentstockentryid");
		if (PlatformUtils.isNullLong(parentStockEntryId)) {
			parentStockEntryId = getLongValue(parentMap, "stockentry");
		}
		return parentStockEntryId;
	}

	/**
	 * 特征类分录的物料与传入的物料主数据不同时，用对应的MFT物料重新设置分录的物料、物料属性和单位
	 * 
	 * @param bomentry
	 * @param materialMasterId
	 * @param orgId
	 */
	private void initBomEntryMaterial(DynamicObject bomentry, Long materialMasterId, Long orgId) {
		// Only feature entries (type "B") are rewritten, and only when the expanded material
		// differs. The entry from getMftBomEntryData is changed in place.
		if("B".equals(bomentry.getString("entrytype"))) {
			//基础数据ID主数据
			Long oldMasterId = getLongId(bomentry,"entrymaterialid");
			if(materialMasterId.equals(oldMasterId) == false) {
				DynamicObject mft =  getMateriaMftDynamicObject(orgId, materialMasterId);
				bomentry.set("entrymaterialid", materialMasterId);
				bomentry.set("entrymaterial",mft.getLong("id"));
			    bomentry.set("entrymaterialattr",mft.getString("materialattr"));
			    bomentry.set("entryunit", mft.getDynamicObject("mftunit").getLong("id"));
			}
		}
	}

	/**通过条件查询其他分录ID
	 * @param refStockMap
	 * @param bomentryIdSet
	 * @param existsSet
	 * @param pStockEntryId
	 * @param childStockListMap
	 */
	private void addNextDataToSet(Map<String, Object> refStockMap, Set<Long> bomentryIdSet, Set<String> existsSet, Long pStockEntryId,
			Map<String, List<Map<String, Object>>> childStockListMap) {
		// Loads this stock bill's existing lines on the expanded BOM entries and merges their keys
		// into existsSet, including keys under pStockEntryId for descendants; childStockListMap
		// receives the lines per key for difference handling.
		Long stockId = getLongValue(refStockMap, "id");
        String orderType = getStringValue(refStockMap, "ordertype");
        QFilter qFilter = new QFilter("id", "=", stockId);
        //分录ID
        qFilter.and(new QFilter("stockentry.bomentryid", "in", bomentryIdSet));
        List<Map<String, Object>> nextMapList = getMftStockData(qFilter, orderType);
        if(PlatformUtils.isNullList(nextMapList)) {
        	return;
        }
        //临时SET
        Set<String> nextSet=  genExistsStockDataSet(nextMapList, pStockEntryId, childStockListMap);
    	 if(PlatformUtils.isNullSet(nextSet) == false) {
    		 existsSet.addAll(nextSet);
    	}
	}

    /**
     * 针对下级的结果存入待新增备料单列表
     * @param refStockMap
     * @param bbdList
     * @param addStockDataList
     * @param parentMap
     * @param sameBatchId
     * @param existsSet
     * @param ecoBomEntry
     */
    private void addBomNextResultToStock(Map<String, Object> refStockMap, List<BomBaseData> bbdList,
        List<Map<String, Object>> addStockDataList, Map<String, Object> parentMap, Long sameBatchId,
        Set<String> existsSet, DynamicObject ecoBomEntry, DynamicObject changeBill, DynamicObject filterObj,
        List<Map<String, Object>> editGridList) {

        // For each expanded lower-level entry, compares the required quantity against existing
        // lines under this parent. An existing line with a different quantity gives edit rows
        // through updateChildStockDataQty; a missing line gives a new line. Example: parent 2/1
        // and expanded quantity 1/2 give 2/2, and order quantity 10 then gives a standard quantity
        // of 10.
        int size = bbdList.size();

        // 父单BOM基准用量分子分母
        BigDecimal parentQtyFz = getBigDecimalValue(parentMap, "stockentry.qtynumerator");
        BigDecimal parentQtyFm = getBigDecimalValue(parentMap, "stockentry.qtydenominator");

        // 批量获取生产清单bom条目信息数据
        Set<Long> bomEntryIdSet = getBomEntryIdSetFrombbdList(bbdList);
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);

        // 组织及相关的主键信息
        Long stockId = getLongValue(refStockMap, "id");
        Long orgId = getLongValue(refStockMap, "org");
        String orderType = getStringValue(refStockMap, "ordertype");
        Long parentStockEntryId = getParentStockEntryId(parentMap);
        // Order quantity is read from the parent map, which holds the same order fields as the
        // reference line.
        BigDecimal orderQty = getBigDecimalValue(parentMap, "qty");

        // 父物料备料单ID
        Long pStockEntryId = getLongValue(parentMap, "stockentry");
        Long materialMftId = getLongValue(parentMap, "stockentry.materialid");

        // 物料id对应的备料单id的映射
        Map<Long, Long> pmStockEntryIdMap = new HashMap<>(16);
        // Maps a manufacturing material to the stock entry its children hang under; each new line
        // registers itself, so deeper entries can find their parent.
        pmStockEntryIdMap.put(materialMftId, pStockEntryId);

        Map<String, List<Map<String, Object>>> childStockListMap = new HashMap<>(16);

        // 将存在的以及待新增的数据合并，避免重复存在
        addNextDataToSet(refStockMap, bomEntryIdSet, existsSet, pStockEntryId, childStockListMap);

        List<Map<String, Object>> thisAddStockDataList = new ArrayList<>(16);

        for (int i = 0; i < size; i++) {

            BomBaseData bbd = bbdList.get(i);

            // 组织及相关的主键信息
            Long bomEntryId = bbd.getBomEntryId();

            DynamicObject bomentry = bomEntryMap.get(bomEntryId);

            // Expanded entries with no BOM entry record are skipped.
            if (bomentry != null) {
                Long materialMasterId = bbd.getMaterilID();
                initBomEntryMaterial(bomentry, materialMasterId, orgId);

                // 工作中心与工作站
                Long bomWorkCenter = bbd.getWorkCenterId();
                Long bomWorkStation = bbd.getWorkStationId();

                // 当前判断备料单是否已经存在
                String existsKeySting =
                    genExistsStockDataKeyString(orderType, stockId, bomEntryId, materialMasterId);

                existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));

                // 本元素的用量
                BigDecimal workEntryQty = (BigDecimal)bbd.getQtynumerator();
                BigDecimal fm = (BigDecimal)bbd.getQtydenominator();

                Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workEntryQty, fm);

                BigDecimal fz = fraction.getMole();
                fm = fraction.getDone();

                BigDecimal standqty = MMCUtils.multiplyAndDivide(orderQty, fz, fm);

                if (existsSet.contains(existsKeySting)) {
                    List<Map<String, Object>> childStockEntryList = childStockListMap.get(existsKeySting);

                    // 需要判断差异，供后续差异处理
                    Fraction diffFraction = getDiffFractionByList(childStockEntryList, fraction);

                    // Only a non-zero difference with existing lines produces edit rows; equal
                    // quantities are only logged.
                    if (diffFraction.getMole().compareTo(BigDecimal.ZERO) != 0
                        && !PlatformUtils.isNullList(childStockEntryList)) {

                        if (isShowDetialLog()) {
                            LogUtils.genLogs15(logs, refStockMap, childStockEntryList, materialMasterId, diffFraction);
                        }

                        List<Map<String, Object>> currentEditGridList =
                            updateChildStockDataQty(sameBatchId, childStockEntryList, ecoBomEntry, changeBill, filterObj,
                                diffFraction, parentStockEntryId);

                        if (!PlatformUtils.isNullList(currentEditGridList)) {
                            editGridList.addAll(currentEditGridList);
                        }

                    } else {

                        log.info("getAddDataStock,addBomNextResultToStock,existsSet existsKeySting=" + existsKeySting);

                        if (isShowDetialLog()) {
                            LogUtils.genLogs8(logs, refStockMap, bomentry, bomWorkCenter, bomWorkStation);
                        }
                    }
                } else {

                    // 获取父的物料生产清单ID
                    Long parentMaterialMftId = bbd.getPMaterialid();

                    Map<String, Object> dataMap = copyMap(refStockMap);

                    // 更新统一的简单字段列表值
                    setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, (String)bbd.getQtytype(), bomWorkCenter,
                        bomWorkStation, sameBatchId);

                    String remark = ResManager.loadKDString("父项为跳层件，新增子层组件数据。",
                        "GetEcoEffectOrderBusiness_04", "mmc-pdm-business", new Object[0]);
                    dataMap.put("remark", remark);
                    dataMap.put("parentstockentryid", parentStockEntryId);

                    // 组件配置单
                    dataMap.put("stockentry.entryconfiguredcode", bbd.getConfigedCodeId());
                    // 来源父的物料于生产清单
                    dataMap.put("stockentry.parentmaterial", parentMaterialMftId);

                    dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));
                    // The parent line must come earlier in bbdList; otherwise the lookup yields
                    // null and the line has no parent entry.
                    dataMap.put("stockentry.pstockentryid", pmStockEntryIdMap.get(parentMaterialMftId));
                    pmStockEntryIdMap.put(getLongValue(dataMap, "stockentry.materialid"),
                        getLongValue(dataMap, "stockentry"));

                    thisAddStockDataList.add(dataMap);
                }
            }
        }

        // New lines that an unaudited stock change already adds to this bill are dropped.
        if (!thisAddStockDataList.isEmpty()) {

            Map<String, String> xStockMap = getXStockDataMap(thisAddStockDataList);

            for (Map<String, Object> thisStockMap : thisAddStockDataList) {

                Long bomentryId = getLongValue(thisStockMap, "stockentry.bomentryid");
                Long childMaterialId = getLongValue(thisStockMap, "stockentry.materielmasterid");

                String xStockString = genXStockKeyString("A", String.valueOf(stockId), orderType,
                    String.valueOf(bomentryId), String.valueOf(childMaterialId));

                if (xStockMap.containsKey(xStockString)) {

                    if (isShowDetialLog()) {
                        LogUtils.genLogs14(logs, thisStockMap, xStockMap.get(xStockString));
                    }
                } else {
                    addStockDataList.add(thisStockMap);
                }
            }
        }

    }

    /**
     * configproperties "2" or "3" mark a configurable material here, while materialIsConfig
     * accepts only "2".
     */
    private boolean isConfigureMaterial(Long materialId) {
        if (PlatformUtils.isNullLong(materialId)) {
            return false;
        }
        DynamicObject material = MaterialQueryHelper.getDataCacheByID(materialId);
        String configproperties =
            material.getString("configproperties") == null ? "" : material.getString("configproperties");
        return "2".equals(configproperties) || "3".equals(configproperties);
    }

    /**
     * Configurable materials take the order's configured code; other materials take the BOM
     * entry's code.
     */
    private Long getConfigureCode(Map<String, Object> dataMap, DynamicObject bomentry) {

        Long materialMaster = bomentry.getLong("entrymaterialid");
        if (isConfigureMaterial(materialMaster)) {
            return getLongValue(dataMap, "configuredcode");
        }

        return getLongId(bomentry, "entryconfiguredcode");
    }

    /**
     * Fills the stock-entry fields of a new line from the BOM entry. Demand and unissued quantity
     * equal the standard quantity, the issued quantity is 0 and the sequence is 0. Work center and
     * station are overwritten only when non-zero.
     */
    private void setAddStockMapValue(Map<String, Object> dataMap, DynamicObject bomentry, BigDecimal fz, BigDecimal fm,
        BigDecimal standqty, String qtyType, Long bomWorkCenter, Long bomWorkStation, Long sameBatchId) {

        dataMap.put("stockentry.materialid", getMateriaMftByMasterId(getLongValue(dataMap, "org"), bomentry));
        dataMap.put("stockentry.materielmasterid", getLongId(bomentry, "entrymaterialid"));
        dataMap.put("stockentry.entryconfiguredcode", getConfigureCode(dataMap, bomentry));
        dataMap.put("stockentry.qtynumerator", fz);
        dataMap.put("stockentry.qtydenominator", fm);
        dataMap.put("stockentry.materialunitid", getLongId(bomentry, "entryunit"));
        dataMap.put("stockentry.qtytype", qtyType);
        dataMap.put("stockentry.standqty", standqty);
        dataMap.put("stockentry.demandqty", standqty);
        dataMap.put("stockentry.actissueqty", BigDecimal.ZERO);
        dataMap.put("stockentry.unissueqty", standqty);
        dataMap.put("stockentry.childbomid", bomentry.getLong("bomid"));
        dataMap.put("stockentry.bomentryid", bomentry.getLong("entryid"));
        dataMap.put("stockentry.isjumplevel", bomentry.getBoolean("entryisjumplevel"));

        if (!PlatformUtils.isNullLong(bomWorkCenter)) {
            dataMap.put("stockentry.oprworkcenter", bomWorkCenter);
        }
        if (!PlatformUtils.isNullLong(bomWorkStation)) {
            dataMap.put("stockentry.workstation", bomWorkStation);
        }

        dataMap.put("stockentry.scraprate", bomentry.get("entryscraprate"));
        dataMap.put("stockentry.fixscrap", bomentry.get("entryfixscrap"));

        dataMap.put("stockentry.seq", 0);

        dataMap.put("samebatchid", sameBatchId);

        dataMap.put("stockentry.bomreversion", getLongId(bomentry, "entryversion"));
        dataMap.put("stockentry.childauxpropertyid", getLongId(bomentry, "auxpropertyid"));
        dataMap.put("stockentry.replaceplan", getLongId(bomentry, "entryreplaceplan"));
        dataMap.put("stockentry.ismainreplace", bomentry.getBoolean("entryisreplaceplanmm"));
        dataMap.put("stockentry.priority", bomentry.getInt("reppriority"));
    }

    private List<Map<String, Object>> getMftStockDataByBomEntryId(Set<Long> mftBomEntryIdSet, QFilter otherFilter,
        DynamicObject filterObject) {

        // The filter combines the BOM entry ids, the optional date filter and the configuration's
        // common query.
        QFilter qFilter = new QFilter("stockentry.bomentryid", "in", mftBomEntryIdSet);

        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }
        qFilter.and(getCommonQuery(filterObject));

        String stockEntityNumber = (String)filterObject.getDynamicObject("objectentity").getPkValue();

        Set<String> filterExtFieldSet = getMatchFieldSet(filterObject, stockEntityNumber);

        DataSet mftstockDataSet = getMftStockDataSet(qFilter, stockEntityNumber, filterExtFieldSet);

        List<Map<String, Object>> stockDataList = MMCUtils.parseToList(mftstockDataSet);

        // 打印日志
        log.info("getMftStockDataByBomEntryId,qFilter=" + qFilter.toString() + ",stockDataList="
            + ((stockDataList == null) ? "null" : stockDataList.toString()));

        // step 03: close dataset;
        mftstockDataSet.close();

        if (isShowDetialLog()) {
            LogUtils.genLogs3(logs, stockDataList, qFilter, stockEntityNumber);
        }
        return stockDataList;
    }

    private List<Map<String, Object>> getMftStockDataByBomId(Set<Long> childBomIdSet, QFilter otherFilter,
        DynamicObject filterObject) {

        // Works in two steps: transIdQFilter picks the largest stock entry id per stock bill and
        // child BOM, then the full lines are read by those ids in the batches returned by
        // splitIdData.
        QFilter qFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }

        List<Map<String, Object>> stockDataList = new ArrayList<>(64);

        qFilter.and(getCommonQuery(filterObject));

        String stockEntityNumber = (String)filterObject.getDynamicObject("objectentity").getPkValue();

        List<Long> stockEntryIdList = transIdQFilter(qFilter, stockEntityNumber);

        List<List<Long>> splits = splitIdData(stockEntryIdList);

        if (!splits.isEmpty()) {

            Set<String> filterExtFieldSet = getMatchFieldSet(filterObject, stockEntityNumber);

            for (List<Long> list : splits) {
                if (list != null && !list.isEmpty()) {

                    QFilter filters = new QFilter("stockentry.id", "in", list.toArray());
                    // step 02 : get stock dynamic data set;

                    DataSet mftstockDataSet = getMftStockDataSet(filters, stockEntityNumber, filterExtFieldSet);

                    if (mftstockDataSet != null) {
                        List<Map<String, Object>> toList = MMCUtils.parseToList(mftstockDataSet);

                        if (toList != null && !toList.isEmpty()) {
                            stockDataList.addAll(toList);
                        }

                        // step 03: close dataset;
                        mftstockDataSet.close();
                    }
                }
            }
        }

        if (isShowDetialLog()) {
            LogUtils.genLogs2(logs, stockDataList, qFilter, stockEntityNumber);
        }

        return stockDataList;
    }

    private DataSet getMftStockDataSet(QFilter qFilter, String stockEntityNumber, Set<String> filterExtFieldSet) {

        String selectProperties = getStockSelectProperties(stockEntityNumber, filterExtFieldSet);

        DataSet ds = queryMftStockDataSet(qFilter, stockEntityNumber, selectProperties);

        return ds;
    }

    private DataSet queryMftStockDataSet(QFilter qFilter, String stockEntityNumber, String selectProperties) {
        long startTime = System.currentTimeMillis();
        // step 02 : get stock dynamic data set;
        DataSet mftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getMftStockDataSet"),
            stockEntityNumber, selectProperties, new QFilter[] {qFilter}, "");

        // Adds a constant ordertype column, "A" for pom_mftstock and "B" otherwise; later code
        // keys lines, tables and entities on it.
        String orderType = "'" + getMftStockTag(stockEntityNumber) + "'";

        mftstockDataSet = mftstockDataSet.addField(orderType, "ordertype");
        long enddate = System.currentTimeMillis() - startTime;

        log.info("queryMftStockDataSet,cost:" + enddate + "ms,stockEntityNumber=" + stockEntityNumber
            + ",selectProperties=" + selectProperties + ",qFilter=" + qFilter.toString());

        return mftstockDataSet;
    }

    private String getMftStockTag(String stockEntityNumber) {
        return ("pom_mftstock".equals(stockEntityNumber)) ? "A" : "B";
    }

    private List<Map<String, Object>> getMftStockDataByParent(Long stockId, String orderType, Long pStockEntryId) {

        QFilter qFilter = new QFilter("id", "=", stockId);
        // Without a parent id the whole stock bill is returned.
        if (!PlatformUtils.isNullLong(pStockEntryId)) {
            qFilter.and(new QFilter("stockentry.pstockentryid", "=", pStockEntryId));
        }

        return getMftStockData(qFilter, orderType);
    }

    private List<Map<String, Object>> getMftStockData(QFilter qFilter, String orderType) {
        DataSet ds = null;
        // The order type picks the entity; no extension fields are selected here.
        if ("A".equals(orderType)) {
            ds = getMftStockDataSet(qFilter, "pom_mftstock", null);
        } else {
            ds = getMftStockDataSet(qFilter, "om_mftstock", null);
        }
        List<Map<String, Object>> stockDataList = MMCUtils.parseToList(ds);
        ds.close();

        return stockDataList;
    }

    public static String getStockSelectProperties(String entityNumber, Set<String> filterExtFieldSet) {

        Set<String> fields = getStockFields(entityNumber, filterExtFieldSet);

        return genStringBySet(fields);

    }

    private static Set<String> getStockFields(String entityNumber, Set<String> extFieldSet) {
        Set<String> queryFieldSet = new HashSet<>(64);
        // Fixed fields read by the builders, plus optional extension fields requested by the
        // matching formulas.
        queryFieldSet.add("id");
        queryFieldSet.add("org");
        queryFieldSet.add("billno");
        queryFieldSet.add("productid");
        queryFieldSet.add("productmasterid");
        queryFieldSet.add("configuredcode");
        queryFieldSet.add("unitid");
        queryFieldSet.add("qty");
        queryFieldSet.add("transactiontypeid");

        queryFieldSet.add("bomid");

        // 工艺路线
        queryFieldSet.add("processroute");

        queryFieldSet.add("orderno");
        queryFieldSet.add("orderid");

        queryFieldSet.add("orderentryid");
        queryFieldSet.add("orderentryid.planstatus");
        queryFieldSet.add("orderentryid.pickstatus");
        queryFieldSet.add("orderentryid.bizstatus");
        queryFieldSet.add("orderentryid.workcenter");
        queryFieldSet.add("orderentryid.expendbomtime");
        queryFieldSet.add("orderentryid.planbegintime");

        queryFieldSet.add("stockentry");
        queryFieldSet.add("stockentry.entryconfiguredcode");
        queryFieldSet.add("stockentry.materialid");
        queryFieldSet.add("stockentry.materielmasterid");
        queryFieldSet.add("stockentry.qtynumerator");
        queryFieldSet.add("stockentry.qtydenominator");
        queryFieldSet.add("stockentry.materialunitid");
        queryFieldSet.add("stockentry.qtytype");
        queryFieldSet.add("stockentry.standqty");
        queryFieldSet.add("stockentry.demandqty");
        queryFieldSet.add("stockentry.actissueqty");
        queryFieldSet.add("stockentry.unissueqty");
        queryFieldSet.add("stockentry.childbomid");
        queryFieldSet.add("stockentry.demanddate");

        queryFieldSet.add("stockentry.parentmaterial");
        queryFieldSet.add("stockentry.bomentryid");

        queryFieldSet.add("stockentry.isjumplevel");
        queryFieldSet.add("stockentry.oprworkcenter");
        queryFieldSet.add("stockentry.workstation");
        queryFieldSet.add("stockentry.seq");
        queryFieldSet.add("stockentry.bomreversion");
        queryFieldSet.add("stockentry.childauxpropertyid");
        queryFieldSet.add("stockentry.fixscrap");
        queryFieldSet.add("stockentry.scraprate");

        queryFieldSet.add("stockentry.pstockentryid");

        queryFieldSet.add("stockentry.replaceplan");
        queryFieldSet.add("stockentry.priority");
        queryFieldSet.add("stockentry.ismainreplace");

        if (!PlatformUtils.isNullSet(extFieldSet)) {
            queryFieldSet.addAll(extFieldSet);
        }

        return queryFieldSet;
    }

    @Override
    public String getAlgoxKeyString(String paramString) {
        // Prefixes query keys with this class name, for example GetEcoEffectOrderBusiness followed
        // by "_getparentQtyData".
        return GetEcoEffectOrderBusiness.class.getName() + "_" + paramString;
    }

    private String getEcoBomEntryDataSelectProperties(Set<String> filterExtFieldSet) {

        Set<String> fields = getECNEntryFields(filterExtFieldSet);

        return genStringBySet(fields);

    }

    private Set<String> getECNEntryFields(Set<String> filterExtFieldSet) {
        Set<String> queryFieldSet = new HashSet<>(64);

        // Fields read from each change entry, including bomentry, entrybomentryid and ecobomid,
        // which pair before and after entries.
        queryFieldSet.add("id");
        queryFieldSet.add("entryid");
        queryFieldSet.add("entrymode");
        queryFieldSet.add("entrytype");
        queryFieldSet.add("entrymaterial");
        queryFieldSet.add("entrymaterialmft");
        queryFieldSet.add("featuretype");

        queryFieldSet.add("entryunit");

        queryFieldSet.add("tranqty");
        queryFieldSet.add("transtartdate");
        queryFieldSet.add("acttime");

        queryFieldSet.add("entryvaliddate");
        queryFieldSet.add("entryinvaliddate");

        queryFieldSet.add("entrymaterialattr");
        queryFieldSet.add("entryqtynumerator");
        queryFieldSet.add("entryqtydenominator");

        queryFieldSet.add("entryfixscrap");
        queryFieldSet.add("entryscraprate");

        queryFieldSet.add("entryconfiguredcode");
        queryFieldSet.add("entryqtytype");
        queryFieldSet.add("entryauxproperty");

        queryFieldSet.add("bomentry");
        queryFieldSet.add("entrybomentryid");
        queryFieldSet.add("ecobomid");
        queryFieldSet.add("entryisjumplevel");

        queryFieldSet.add("entrygroupno");
        queryFieldSet.add("entryrefno");
        queryFieldSet.add("continuouspoint");
        queryFieldSet.add("iscanestimate");

        queryFieldSet.add("entryisreplace");
        queryFieldSet.add("entryreplaceplan");
        queryFieldSet.add("entryisreplaceplanmm");
        queryFieldSet.add("reppriority");
        queryFieldSet.add("entryseq");

        // 物料最小准备时长字段
        queryFieldSet.add("minacttime");
        // 版本
        queryFieldSet.add("entryversion");

        if (!PlatformUtils.isNullSet(filterExtFieldSet)) {
            queryFieldSet.addAll(filterExtFieldSet);
        }

        return queryFieldSet;
    }

	/**
	 * 查询entryid对应的原始行数据
	 * 
	 * @param ecoBomEntryIdSet 供查询
	 * @return entryid-DynamicObject Map
	 */
	public Map<Long, DynamicObject> getEcoBomEntryData(Set<Long> ecoBomEntryIdSet, Set<Long> bomentryIdSet,
			Set<Long> childMaterialIdSet, List<Long> sortEntryIdList, Set<String> filterExtFieldSet) {
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<>(16);

		QFilter filter = new QFilter("id", "in", ecoBomEntryIdSet);
		QFilter[] qFilters = { filter };

		String selectProperties = getEcoBomEntryDataSelectProperties(filterExtFieldSet);
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7", selectProperties, qFilters,
				"ecobomid,entryseq");
		// Rows arrive sorted by change bill and entry sequence, so sortEntryIdList gives the
		// processing order; the optional sets collect non-empty BOM entry and material ids.
		for (DynamicObject dy : coll) {
			sortEntryIdList.add(dy.getLong("entryid"));
			dataMap.put(dy.getLong("entryid"), dy);
			if (bomentryIdSet != null) {
				Long bomentryId = dy.getLong("bomentry");
				if (!PlatformUtils.isNullLong(bomentryId)) {
					bomentryIdSet.add(bomentryId);
				}
			}
			if (childMaterialIdSet != null) {
				Long materialId = dy.getLong("entrymaterial");
				if (!PlatformUtils.isNullLong(materialId)) {
					childMaterialIdSet.add(materialId);
				}
			}
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getEcoBomEntryData,cost:" + enddate + "ms,ecoBomEntryIdSet.size=" + ecoBomEntryIdSet.size());
		return dataMap;
	}

	private String getMftBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id ");
		sb.append(",entryid ");
		sb.append(",entryseq ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entrymaterialattr ");
		sb.append(",entrymaterial ");
		sb.append(",entryunit ");
		sb.append(",entryqtytype ");
		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryisjumplevel ");
		sb.append(",bomid ");
		sb.append(",entryconfiguredcode ");
		sb.append(",entrymaterialid ");
		sb.append(",entryversion ");
		sb.append(",auxpropertyid ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entrytype ");
		sb.append(",entryisreplace ");
		sb.append(",entryreplaceplan ");
		sb.append(",entryisreplaceplanmm ");
		sb.append(",reppriority ");
		sb.append(",featuretype ");
		return sb.toString();
	}

	/**
	 * entryid -DynamicObject map
	 * 
	 * @param mftBomEntryIdSet
	 * @return Map
	 */
	public Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
		// An empty set returns an empty map without a query; the set must not be null.
		if (mftBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();

		Map<Long, DynamicObject> dataMap = new HashMap<>(mftBomEntryIdSet.size());
		QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
		QFilter[] qFilters = { filter };
		String selectProperties = getMftBomEntrySelectProperties();
		// Rows are plain query results keyed by entryid, so changes made to them later stay in
		// memory.
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry", selectProperties, qFilters);
		for (DynamicObject dy : coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + enddate + "ms,mftBomEntryIdSet.size=" + mftBomEntryIdSet.size());
		return dataMap;
	}

	private Long getMateriaMftId(Long org, Long materialMasterId) {
		DynamicObject mft = getMateriaMftDynamicObject(org, materialMasterId);
		return mft.getLong("id");
	}

	private DynamicObject getMateriaMftDynamicObject(Long org, Long materialMasterId) {
		Set<Long> masterIdSet = new HashSet<>(16);
		masterIdSet.add(materialMasterId);
		// Looks up the manufacturing record for the material in this org; when none is found, a
		// business error names the material number (or id when the material is missing) and the
		// org.
		Map<Object, DynamicObject> mft = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, org);
		if (mft != null && mft.get(materialMasterId) != null) {
			return mft.get(materialMasterId);
		}
		DynamicObject orgDy = getOrgDy(org);
		DynamicObject materialDy = getMaterialDy(materialMasterId);
		throw new KDBizException(new ErrorCode("valideMaterialMftInfo",
				String.format(
						ResManager.loadKDString("物料“%1$s”在生产组织“%2$s”下不存在物料生产信息，请先维护好基础数据。",
								"GetEcoEffectOrderBusiness_13", "mmc-pdm-business", new Object[0]),
						materialDy == null ? String.valueOf(materialMasterId) : materialDy.getString("number"),
						orgDy.getString("number"))));
	}

	private Long getMateriaMftByMasterId(Long org, DynamicObject bomentry) {
		// The entry's own manufacturing material wins; otherwise it is resolved from the master id
		// and the org.
		Long mftId = getLongId(bomentry, "entrymaterial");
		if (PlatformUtils.isNullLong(mftId)) {
			Long masterId = getLongId(bomentry, "entrymaterialid");
			return getMateriaMftId(org, masterId);
		}
		return mftId;
	}

	/**
	 * 将当前层多个父Bom数据加载到Map中
	 * 
	 * @param mftBomIdSet
	 * @return Object-动态实体
	 */
	private Map<Object, DynamicObject> getMftBomData(Set<Long> mftBomIdSet) {
		if (mftBomIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();

		QFilter filter = new QFilter("id", "in", mftBomIdSet);
		QFilter[] qFilters = { filter };
		// Fields read from each BOM: material and materialid for the parent material, version and
		// auxproperty for parent-quantity lookups.
		String selectProperties = "id,material,materialid,createorg,number,version,auxproperty,replaceno";
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties,
				qFilters);
		long enddate = System.currentTimeMillis() - startTime;
		log.info("getMftBomEntryData,cost:" + enddate + "ms,mftBomEntryIdSet.size=" + mftBomIdSet.size());
		return map;
	}

	/**
	 * 展开配置Bom
	 * 
	 * @param configCodeJs
	 *            配置json字段
	 * @param materialMasterId
	 *            母件物料masterid
	 * @param searchTime
	 *            查询时间
	 * @param qty
	 *            数量
	 * @param bomResultCacheMap
	 *            Bom查询结果缓存
	 * @param pMaterialMasterId
	 *            父件物料masterid
	 * @param productOrgId
	 *            生产组织
	 * @param includeParent
	 *            是否包含父件
	 * @return 返回展开后的Bom数据
	 */
	private List<BomBaseData> expandConfigBom(JSONObject configCodeJs, Long materialMasterId, Date searchTime,
			BigDecimal qty, Map<String, String> bomResultCacheMap, Long pMaterialMasterId, Long productOrgId,
			boolean includeParent) {
		// A new helper per call; expansion results can be reused through bomResultCacheMap.
		ExpandBomByConfigBom business = new ExpandBomByConfigBom();
		return business.expandBom(configCodeJs, materialMasterId, searchTime, qty, bomResultCacheMap, pMaterialMasterId,
				productOrgId, includeParent);
	}

	/**
	 * 按类型展开Bom
	 * 
	 * @param bomId
	 *            当前层版本
	 * @param orgId
	 *            生产组织
	 * @param qty
	 *            数量
	 * @param expendbomtime
	 *            展开时间
	 * @param type
	 *            类型
	 * @param routeId
	 *            工艺路线
	 * @return 返回展开后的Bom数据
	 */
	private List<BomBaseData> expandMulTypeBom(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type,
			Long routeId, Long productMaterialMasterId, Long configeCodeId, Long transactionType,
			Long childMaterialMasterId, Map<String, String> bomResultCacheMap) {
		ExpandBomByMulType business = new ExpandBomByMulType();
		return business.expandBom(bomId, orgId, qty, expendbomtime, type, routeId, productMaterialMasterId,
				configeCodeId, transactionType, childMaterialMasterId, bomResultCacheMap);
	}

	/**
	 * 根据修改前的单据行获取修改后的行
	 * 
	 * @param ecobomEntryMap
	 * @param ecoBomEntryBefore
	 * @return 修改后的单据行
	 */
	private DynamicObject getEcoBomEntryAfter(Map<Long, DynamicObject> ecobomEntryMap,
			DynamicObject ecoBomEntryBefore) {
		// Linear search for the after-modify entry with the same change bill and original BOM
		// entry; returns null if none exists.
		Long bomentryId = ecoBomEntryBefore.getLong("entrybomentryid");
		Long ecoBomId = ecoBomEntryBefore.getLong("ecobomid");
		for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
			DynamicObject ecoBomEntry = entrys.getValue();
			if (isAfterModifyMode(ecoBomEntry) && bomentryId.equals(ecoBomEntry.getLong("entrybomentryid"))
					&& ecoBomId.equals(ecoBomEntry.getLong("ecobomid"))) {
				return ecoBomEntry;
			}
		}

		return null;
	}

	private String genStockIdKey(Long stockId, String orderType) {
		return getUnionString(stockId, orderType);
	}

	/**
	 * 获取父件数量
	 * 
	 * @param materialMatserId
	 * @param bomVersionId
	 * @param auxPropertyId
	 * @param stockDataList
	 * @param refStockDataMap 引用的订单数据
	 * @return 父件数量
	 */
	private List<Map<String, Object>> getparentQtyData(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		// An order whose product equals the BOM material means the BOM sits at the top level, so
		// the parent quantity is 1/1 with stock entry 0.
		Long orderMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		List<Map<String, Object>> resultList = new ArrayList<>(16);
		if (orderMaterialMasterId.equals(materialMatserId)) {
			log.info("getAddDataStock-getparentQtyData,orderMaterialMasterId.equals(materialMatserId)");
			Map<String, Object> resultMap = new HashMap<>(16);
			resultMap.put("stockentry.qtynumerator", BigDecimal.ONE);
			resultMap.put("stockentry.qtydenominator", BigDecimal.ONE);
			resultMap.put("stockentry", 0L);
			resultList.add(resultMap);
			return resultList;
		}

		Long stockId = getLongValue(refStockDataMap, "id");
		String orderType = getStringValue(refStockDataMap, "ordertype");
		// Results are cached per stock id, order type, material, BOM version, aux property and
		// parent stock entry ids. A cache hit returns the same list instance that was stored.
		String KeyString = "parentQtyCache_" + stockId + "_" + orderType + "_" + materialMatserId + "_" + bomVersionId
				+ "_" + auxPropertyId + "_" + (pStockEntryIdSet == null ? "" : getKeyString(pStockEntryIdSet));
		// A cache hit returns the stored list itself.
		if (cacheMap.containsKey(KeyString)) {
			return cacheMap.get(KeyString);
		}

		// The table follows the order type; bomVersionId and auxPropertyId appear only in the
		// cache key.
		String stockEntryTable = "t_pom_manustockentry";
		if ("B".equals(orderType)) {
			stockEntryTable = "t_om_mftstockentry";
		}

		// 按订单分录和物料查询父件数量
		List<Object> paramList = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder();
		sb.append(" select");
		sb.append(" fdetailid ");
		sb.append(",fqtynumerator ");
		sb.append(",fqtydenominator ");
		sb.append(" from ").append(stockEntryTable).append(" b ");
		sb.append(" where fentryid = ? ");
		sb.append(" and fmaterielmasterid = ? ");
		paramList.add(stockId);
		paramList.add(materialMatserId);
		// Builds a parameterised IN list; two ids produce " ?  ,  ? " with both ids appended to
		// the parameters.
		if (!PlatformUtils.isNullSet(pStockEntryIdSet)) {
			sb.append(" and fdetailid in ( ");
			int size = pStockEntryIdSet.size();
			int loop = 0;
			for (Long pstockEntryId : pStockEntryIdSet) {
				loop++;
				sb.append(" ? ");
				if (loop < size) {
					sb.append(" , ");
				}
				paramList.add(pstockEntryId);

			}
			sb.append(" ) ");
		}
		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getparentQtyData"), scmDBRoute, sb.toString(),
				paramList.toArray())) {
			for (Row row : ds) {
				BigDecimal fz = row.getBigDecimal("fqtynumerator");
				BigDecimal fm = row.getBigDecimal("fqtydenominator");
				Long stockEntryId = row.getLong("fdetailid");
				Map<String, Object> resultMap = new HashMap<>(16);
				resultMap.put("stockentry.qtynumerator", fz);
				resultMap.put("stockentry.qtydenominator", fm);
				resultMap.put("stockentry", stockEntryId);
				resultList.add(resultMap);
				log.info("getAddDataStock-getparentQtyData-LOOP,fz=" + (fz == null ? "null" : fz.toString()) + ",fm="
						+ (fm == null ? "null" : fm.toString()) + ",stockentryid=" + stockEntryId.toString());
			}
		}
		// Empty results are cached as well, so a later call with the same key does not query
		// again.
		cacheMap.put(KeyString, resultList);
		return resultList;
	}

	/**
	 * 获取父件数量，多行时按分数累加
	 * 
	 * @param materialMatserId
	 * @param bomVersionId
	 * @param auxPropertyId
	 * @param stockDataList
	 * @param refStockDataMap 引用的订单数据
	 * @return 父件数量
	 */
	private Map<String, BigDecimal> getparentQty(Long materialMatserId, Long bomVersionId, Long auxPropertyId,
			List<Map<String, Object>> stockDataList, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Map<String, List<Map<String, Object>>> cacheMap,
			Set<Long> pStockEntryIdSet) {
		List<Map<String, Object>> parentMaterialList = getparentQtyData(materialMatserId, bomVersionId, auxPropertyId,
				stockDataList, refStockDataMap, bomResultCacheMap, cacheMap, pStockEntryIdSet);
		// Defaults to 1/1 when no rows exist. Rows whose numerator or denominator is not positive
		// are skipped; if rows exist but none is positive, the result is 0 over 0. Example: rows
		// 1/2 and 1/3 are added with qtyAdd.
		Map<String, BigDecimal> parentMap = new HashMap<>(16);
		parentMap.put("stockentry.qtynumerator", BigDecimal.ONE);
		parentMap.put("stockentry.qtydenominator", BigDecimal.ONE);
		if (PlatformUtils.isNullList(parentMaterialList)) {
			return parentMap;
		}

		BigDecimal qtyFz = BigDecimal.ZERO;// 分子
		BigDecimal qtyFm = BigDecimal.ZERO;// 分母
		for (Map<String, Object> parentMaterialMap : parentMaterialList) {
			BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "stockentry.qtynumerator");
			BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "stockentry.qtydenominator");
			if (parentFz.compareTo(BigDecimal.ZERO) > 0 && parentFm.compareTo(BigDecimal.ZERO) > 0) {
				if (qtyFm.compareTo(BigDecimal.ZERO) == 0) {
					qtyFm = parentFm;
					qtyFz = parentFz;
				} else {
					// 加法运算
					Fraction fraction = PlatformUtils.qtyAdd(parentFz, parentFm, qtyFz, qtyFm);
					qtyFz = fraction.getMole();
					qtyFm = fraction.getDone();
				}
			}
		}
		parentMap.put("stockentry.qtynumerator", qtyFz);
		parentMap.put("stockentry.qtydenominator", qtyFm);
		return parentMap;
	}

	/**
	 * 查询未审核变更单中的备料分录数据
	 * 
	 * @param stockEntryIdSet
	 * @return 变更单号 Map
	 */
	private Map<String, String> queryXStockNoAuditData(Set<String> stockEntryIdSet, String orderType,
			Map<String, String> xStockMap) {
		// Empty input returns an empty map that cannot be changed; getXStockDataMap uses the map
		// it passes in, not this return value.
		if (stockEntryIdSet == null || stockEntryIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		String xStockHeadTable = "t_pom_xmftorderentry_s";
		String xStockEntryTable = "t_pom_xmanustockentry_b";
		String xStockEntryTable2 = "t_pom_xmanustockentry";
		if ("B".equals(orderType)) {
			xStockHeadTable = "t_om_xmftorderentry_s";
			xStockEntryTable = "t_om_xmftstockentry_a";
			xStockEntryTable2 = "t_om_xmftstockentry";
		}

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" s.fbillno ").append(" as ").append("fxbillno");
		sb.append(",b.fstockentryid ").append(" as ").append("fstockentryid");
		sb.append(",b2.fmaterielmasterid ").append(" as ").append("fmaterialid");
		sb.append(" from ").append(xStockEntryTable).append(" b ");
		sb.append(" inner join ").append(xStockHeadTable).append(" s on b.fentryid = s.fentryid  ");
		sb.append(" inner join ").append(xStockEntryTable2).append(" b2 on b2.fdetailid =  b.fdetailid  ");
		// Change bills with status A or B count as unaudited here.
		sb.append(" where s.fbillstatus in('A','B') and ");
		sb.appendIn("b.fstockentryid", stockEntryIdSet.toArray());

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getXStockNoAuditData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockentryid = row.getString("fstockentryid");
				String fmaterialId = row.getString("fmaterialid");
				// A "B" key holds the stock entry, the order type, an empty BOM entry and the
				// material, matching the lookups in the builders.
				String keyString = genXStockKeyString("B", fstockentryid, orderType, "", fmaterialId);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	/**
	 * 查询未审核变更单的新增数据
	 * 
	 * @param stockIdSet 备料id
	 * @param orderType
	 * @return 变更单号 Map
	 */
	private Map<String, String> queryXStockNoAuditAddData(Set<String> stockIdSet, String orderType,
			Map<String, String> xStockMap) {
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		if ("B".equals(orderType)) {
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_xmftstockentry_a b ");
			sb.append(" inner join t_om_xmftstockentry a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_om_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			// Only rows with change type A (added lines) count here.
			sb.append(" b.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		} else {
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",c.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_pom_xmanustockentry_b b ");
			sb.append(" inner join t_pom_xmanustockentry_a a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmanustockentry c on c.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_pom_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
			sb.append(" a.fentrychangetype = 'A' and ");
			sb.appendIn("b.fstockid", stockIdSet.toArray());
		}

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getXStockNoAuditAddData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockid = row.getString("fstockid");
				String fbomentryid = row.getString("fbomentryid");
				String fmaterialid = row.getString("fmaterialid");
				// An "A" key holds the stock bill, order type, BOM entry and material.
				String keyString = genXStockKeyString("A", fstockid, orderType, fbomentryid, fmaterialid);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

	// 校验分录行是否存在自动生成单据--分录
	private void queryStockAddData(Set<Long> stockIdSet,String orderType,Set<String> existStockIdSet,Set<Long> bomentryIdSet) {
		// Adds keys stockId_bomentryId_orderType_materialId for lines already stored on the given
		// stock bills and BOM entries; an empty stock set adds nothing.
		if(stockIdSet==null || stockIdSet.isEmpty()){
			return;	
		}	
		int stockSize = stockIdSet.size();
		int bomentrySize = bomentryIdSet.size();
		List<Long> paramList = new ArrayList<>(stockSize + bomentrySize + 1);
		StringBuilder sb = new StringBuilder();
		int seq = 0;
		sb.append(" select");
		sb.append(" a.fentryid ").append(" as ").append("fstockid");
		sb.append(" ,a.fbomentryid ").append(" as ").append("fbomentryid");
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
			if (seq != stockSize) {
				sb.append(" , ");
			}
		}
		sb.append(" ) ");
		sb.append(" and a.fbomentryid in (  ");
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
				existStockIdSet.add(fstockid + "_" + fbomentryid + "_" + orderType+"_" + fmaterialId);
			}
		}
	}
	// 拼接委外单据的对比键
	private String genXStockKeyString(String queryType,String stockId,String orderType,String bomentryId,String materialId) {
		// Key order is type, stock or stock entry id, order type, BOM entry and material; every
		// query and lookup must build it in this order.
		return getUnionString(queryType,stockId,orderType,bomentryId,materialId);
	}
	// 校验分录行是否存在自动生成单据--分录
	private String genExistsStockDataKeyString(String orderType,Long stockId,Long bomentryId,Long materialId) {
		return getUnionString(orderType,nullValue(stockId),nullValue(bomentryId),nullValue(materialId));
	}
	/**
	 * Groups ids by order type and runs one entry-level query and one bill-level query per type,
	 * both filling the same map.
	 */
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
	/**
	 * Same grouping by order type, checking stored lines for one BOM entry.
	 */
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
	/**
	 * Returns the lines of one stock bill key on one BOM entry; when materialIdSet is given it
	 * also collects their materials.
	 */
	private List<Map<String, Object>> getStocDataByBomEntryId(List<Map<String, Object>> stockDataList,Long bomentryId,String stockIdStr,Set<Long> materialIdSet){
		List<Map<String, Object>> resultDataList = new ArrayList<>(16);
		for(int i=0;i<stockDataList.size();i++){
			Map<String, Object> stockDataMap = stockDataList.get(i);
			Long stockId = getLongValue(stockDataMap, "id");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long stockBomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
			Long stockMaterialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
			if(stockIdStr.equals(genStockIdKey(stockId, orderType)) && stockBomentryId.equals(bomentryId)){
				if(materialIdSet!=null){
					materialIdSet.add(stockMaterialId);
				}
				resultDataList.add(stockDataMap);
			}
		}
		return resultDataList;
	}
	private boolean materialIsConfig(DynamicObject productMaterial) {
		return "2".equals(productMaterial.get("configproperties"));
	}
	
	private boolean containSuperBomType(List<Object> bomTypeIDList) {
		QFilter qfilter = new QFilter("id", "in", bomTypeIDList);
		// Only BOM types with purpose "B" count.
		qfilter.and(new QFilter("purpose", "=", "B"));
		Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("mpdm_bomtype", "id", new QFilter[] { qfilter });
		return (bomMap != null) && (!bomMap.isEmpty());
	}

	private boolean transactionTypeChkSuperBom(DynamicObject transactionType) {
		if (transactionType != null) {
			DynamicObjectCollection bomtypes = transactionType.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				List<Object> pkValues = new ArrayList<>(bomtypes.size());
				for (DynamicObject dyn : bomtypes) {
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				if (containSuperBomType(pkValues)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * All three conditions must hold: a configured code on the order, a product whose
	 * configproperties is "2", and a transaction type with a BOM type of purpose "B".
	 */
	private boolean isConfigBomInterface(Long transactionTypeId, Long materialId, Long configcodeId) {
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
	/**
	 * Turns a grid row into the field names the downstream bill builder reads. Grid type "C"
	 * becomes changeType "A", every other type "B", and the work center falls back to the
	 * production work center when neither BOM work center nor station is set.
	 */
	public static Map<String, Object> convertMap(Map<String, Object> dataMap){
		Map<String, Object> convertDataMap = new HashMap<>(128);
		convertDataMap.put("ordertype", dataMap.get("ordertype"));
		convertDataMap.put("stockid", PlatformUtils.getLongValue(dataMap, "stockid"));
		convertDataMap.put("stockentryid", PlatformUtils.getLongValue(dataMap, "stockentryid"));
		BigDecimal newfz = PlatformUtils.getBigDecimalValue(dataMap, "qtynumerator");
		BigDecimal newfm = PlatformUtils.getBigDecimalValue(dataMap, "qtydenominator");
		String changeType = PlatformUtils.getStringValue(dataMap, "changetype");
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
	/**
	 * Runs the whole chain for one group. It computes rows with locking as srcType decides, stops
	 * on any lock error, splits the rows into batches, creates change data per batch, builds next
	 * bills and submits them. Locks are released in the finally block.
	 */
	public Map<String, Object> autoCreateStockChange(Set<Long> allChildBomIdSet,Set<Long> allEcoBillIdSet,Set<Long> allEcoBomEntryIdSet,String srcType) {
		Map<String, Object> allResultMap = new HashMap<>(16);
		setIsAddMutexLock(isWithLockMutex(srcType));
		initAddMutexLockCache();
		try {
			// A null page cache key means no progress reporting.
			List<Map<String, Object>> gridDataList = genDiffStockData(allChildBomIdSet, allEcoBillIdSet,allEcoBomEntryIdSet,null);
			// Any lock failure stops the run before anything is created.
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
					// If building next bills or submitting fails, the data that addData created
					// for this batch is deleted and the error is kept; other batches continue.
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
			allResultMap.put("allSize", allSize);
			return allResultMap;
		} finally {
			// Locks taken during the run are released whether it finished or failed.
			OrderMutexLockUtils.clearAllLocks(getAllMutexLockSuccessIds(), "A");
			initAddMutexLockCache();
			setIsAddMutexLock(Boolean.FALSE);
		}
	}
	/**
	 * Merges error text and the four id lists into the running result. successSize counts all
	 * merged ids. Example: allSize 10 with 7 ids gives unSuccessSize 3.
	 */
	public void mergeMap(Map<String, Object> allResultMap, Map<String, Object> resultMap) {
		String errormsg = resultMap.get("errormsg")==null?"":resultMap.get("errormsg").toString();
		mergeMsgString(errormsg, allResultMap);
		List<Object> xstockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_pom");
		List<Object> xstockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "xstockids_om");
		List<Object> stockids_pom2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_pom");
		List<Object> stockids_om2 = PlatformUtils.getPkIdsFromMap(resultMap, "stockids_om");	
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
			allEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
		}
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
		// Without isShowUnAudit only audited bills (status C) are included.
		if (!isShowUnAudit) {
			sb.append(" and h.fbillstatus = 'C' ");// 已审核
		}
		// Only rows with version control 'A' are included.
		sb.append(" and d.fentryversioncontrol = 'A'  ");
		try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				Long ecobillid = row.getLong("fid");
				Long fbomid = row.getLong("fbomid");
				Long fecobomentryid = row.getLong("fecobomentryid");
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

	/**
	 * 按原表物料分录id获取对应的BOM、变更单及精细表分录映射
	 * @param  ecoBomEntryIdSet
	 * @return bomIdMap、ecoIdMap、pentryIdMap
	 * */
	public Map<String,Map<Long,Long>> getEcoBomEntryRefMap(Set<Long> ecoBomEntryIdSet){
		// 原BomEntryId 对应的原BOM的BomId
	    if(ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()){
	      return new HashMap<>(16);
	    }
	    Map<Long,Long> bomIdMap = new HashMap<>(16);
	    Map<Long,Long> ecoIdMap = new HashMap<>(16);
	    Map<Long,Long> pentryIdMap = new HashMap<>(16);
	    SqlBuilder sb = new SqlBuilder();
	    sb.append(" select");
	    sb.append(" h.fid ");
	    sb.append(",d.fentryid as fpentryid "); //精细表的物料信息的分录id
	    sb.append(",d2.fentryid as fecobomentryid "); //原表的物料信息id
	    sb.append(",d.fbomid as fbomid ");  //原BOMid
	    sb.append(" from t_pdm_bom_eco h " );
	    sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
	    sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
	    sb.append(" where  ");
	    sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
	    // Only audited bills are mapped. When one change entry appears on several rows, the last
	    // row read wins.
	    sb.append(" and h.fbillstatus = 'C' ");
	    sb.append(" and d.fentryversioncontrol = 'A'  ");
	    try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb);) {
	      for (Row row : ds) {
	    	Long ecobillid = row.getLong("fid"); //ecoId-订单Id
	        Long fbomid = row.getLong("fbomid"); //原BOMid
	        Long fecobomentryid = row.getLong("fecobomentryid"); //原表物料Id
	        Long fpentryid = row.getLong("fpentryid"); //精细表的物料信息id
	        bomIdMap.put(fecobomentryid, fbomid);
	        ecoIdMap.put(fecobomentryid, ecobillid);  
	        pentryIdMap.put(fecobomentryid, fpentryid); 
	      }
	    }
	    Map<String,Map<Long,Long>> dataMap = new HashMap<>(16);
	    dataMap.put("bomIdMap", bomIdMap);
	    dataMap.put("ecoIdMap", ecoIdMap);
	    dataMap.put("pentryIdMap", pentryIdMap);
	    return dataMap;
	}

	private Map<String,Object> updateByAllData(Set<Long> ecoBomEntryIdSet,boolean isAll){
		Map<String,Set<Long>> allData = this.getEffectAllData(ecoBomEntryIdSet,isAll,false);
		if(allData == null || allData.isEmpty()){
			return new HashMap<>(16);
		}
		Set<Long> ecoBillIdSet = allData.get("ecoBillIdSet");
	    Set<Long> childBomIdSet = allData.get("childBomIdSet");
	    Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet"); 
	    // A single child BOM and a single change bill run as one group; anything else is split and
	    // merged first.
	    if(childBomIdSet.size() == 1 && ecoBillIdSet.size() == 1){
	    	return autoCreateStockChange(childBomIdSet,ecoBillIdSet,allEcoBomEntryIdSet, "updateByAllData");
	    }
	    List<List<Long>> splitList = this.splitEcoBomData(allEcoBomEntryIdSet);
	    Map<String,Map<Long,Long>> refMap = this.getEcoBomEntryRefMap(allEcoBomEntryIdSet);
	    
	    // Groups from splitEcoBomData are regrouped by change bill and BOM, and single-entry
	    // groups are gathered into one list.
	    List<List<Long>> loopList = this.splitEcoBomDataMerge(splitList,refMap);
	    //多个执行该方法
	    int size = loopList.size();
	    Map<String,Object> allResultMap = new HashMap<>(16);
	    for(int i=0; i < size; i++){
	    	List<Long> batchList = loopList.get(i);
	    	Map<String,Set<Long>> aMap = getMapset(batchList,0L,refMap);
	    	childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	    	ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	    	ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	    	Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "updateByAllData");
	    	this.mergeMap(allResultMap,aResultMap);
	    }	    	    
		return allResultMap;
	}	
	
	/**
	 * Key of change bill id and BOM id for one change entry; change entries with the same key run
	 * together.
	 */
	private String getSameKeys(Long oneEcoBomEntryId,Map<String,Map<Long,Long>> refMap){
		Map<Long,Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long,Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap"); 
		Long bomId = bomIdMap == null || bomIdMap.isEmpty() ? Long.valueOf(0L) : bomIdMap.get(oneEcoBomEntryId);
	    Long ecoId = ecoIdMap == null || ecoIdMap.isEmpty() ? Long.valueOf(0L) : ecoIdMap.get(oneEcoBomEntryId); 
	    return PlatformUtils.getUnionString(ecoId, bomId);
	}	
	
	//获取每单en集合
	private Map<String,Set<Long>> getMapset(List<Long> batchList,Long oneEcoBomEntryId,Map<String,Map<Long,Long>> refMap){
		    Map<String,Set<Long>> aMap = new HashMap<>(16);
		    Set<Long> childBomIdSet = new HashSet<>(16);
		    Set<Long> ecoBillIdSet = new HashSet<>(16);
		    Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
		    Map<Long,Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		    Map<Long,Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");		    
		    // A non-empty list is used as given; otherwise the single id is used.
		    if(!PlatformUtils.isNullList(batchList)){
		    	 for(int i = 0; i < batchList.size(); i++){
					 Long ecoBomEntryId = batchList.get(i);
					 Long bomId = 0L;
					 Long ecoId = 0L;
					 if(bomIdMap != null && !bomIdMap.isEmpty()){
					    bomId = bomIdMap.get(ecoBomEntryId);
					 }
					 if(ecoIdMap != null && !ecoIdMap.isEmpty()){
						 ecoId = ecoIdMap.get(ecoBomEntryId);
					 }
					 if(!PlatformUtils.isNullLong(ecoBomEntryId)){
				         ecoBomEntryIdSet.add(ecoBomEntryId);
				     }
					 if(!PlatformUtils.isNullLong(bomId)){
				         childBomIdSet.add(bomId);
				     }
					 if(!PlatformUtils.isNullLong(ecoId)){
				         ecoBillIdSet.add(ecoId);
				     }				
			     }	
		    	}else{
		    	    Long bomId = 0L;
					Long ecoId = 0L;
					if(bomIdMap != null && !bomIdMap.isEmpty()){
					    bomId = bomIdMap.get(oneEcoBomEntryId);
					}
					if(ecoIdMap != null && !ecoIdMap.isEmpty()){
						 ecoId = ecoIdMap.get(oneEcoBomEntryId);
					}	
					if(!PlatformUtils.isNullLong(oneEcoBomEntryId)){
				         ecoBomEntryIdSet.add(oneEcoBomEntryId);
				     }
					if(!PlatformUtils.isNullLong(bomId)){
				         childBomIdSet.add(bomId);
				     }
					if(!PlatformUtils.isNullLong(ecoId)){
				         ecoBillIdSet.add(ecoId);
				     }	
		    }
   	      aMap.put("childBomIdSet", childBomIdSet);
	      aMap.put("ecoBillIdSet", ecoBillIdSet);
	      aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		  return aMap;
	}
	/**
	 * 根据精细表的bom的pentry行id，批量找变更单 
     * @param  pentryIdSet
     * @return 合并后的生成结果
     */	
	public Map<String,Object> createStockChangeByPentryId(Set<Long> pentryIdSet){
		// Finds the change entries behind the given BOM change entries and runs one group per
		// child BOM, in order of act time, audit date, bill id and entry sequence.
		if (pentryIdSet.isEmpty()) {
		      return new HashMap<>(16);
		}
	    SqlBuilder sb = new SqlBuilder();
	    sb.append(" select");
	    sb.append(" h.fid "); 
	    sb.append(",d2.fentryid as fecobomentryid "); //原物料分录id
	    sb.append(",d.fbomid as fbomid ");  //原BOMid
	    sb.append(",h.fauditdate as fauditdate ");  //原订单审核时间
	    sb.append(",d2.facttime as facttime ");  //原物料行变更时间
	    sb.append(",d.fseq as fpseq ");  //精细表的物料序号
	    sb.append(" from t_pdm_bom_eco h " );
	    sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
	    sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
	    sb.append(" where  ");
	    sb.appendIn("d.fentryid", pentryIdSet.toArray());
	    sb.append(" and d.fentryversioncontrol = 'A'  ");
	    
	    Map<String,Map<String,Set<Long>>> splitMap = new HashMap<>(16);
	    List<String> sortKetList = new ArrayList<>(16);
	    try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("createStockChangeByPentryId"), scmDBRoute, sb).orderBy(new String[] { "facttime", "fauditdate", "fid", "fpseq" });) {
	      for (Row row : ds) {
	    	Long ecobillid = row.getLong("fid"); //ecoId-订单Id
	        Long childBomId = row.getLong("fbomid");
	        Long fecobomentryid = row.getLong("fecobomentryid");
	        //按child将1个变更单拆分为多个变更单处理
	        String keyString = String.valueOf(childBomId);
	        Map<String,Set<Long>> aMap = splitMap.get(keyString);
	        if(aMap == null){
	        	aMap = new HashMap<>(16);
	        }
	        Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        childBomIdSet.add(childBomId);
	        ecoBillIdSet.add(ecobillid);
	        ecoBomEntryIdSet.add(fecobomentryid);
	        aMap.put("childBomIdSet", childBomIdSet);
	        aMap.put("ecoBillIdSet", ecoBillIdSet);
	        aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		    splitMap.put(keyString, aMap);
		    // Keeps the first-seen order of child BOMs, so earlier changes run first.
		    if(!sortKetList.contains(keyString)){
                sortKetList.add(keyString);
		    }
	      }
	    }
	    Map<String,Object> allResultMap = new HashMap<>(16);
	    for(int i=0; i<sortKetList.size(); i++){
	    	String keyString = sortKetList.get(i);
	    	Map<String,Set<Long>> aMap = splitMap.get(keyString);
	    	Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "createStockChangeByPentryId");
	        this.mergeMap(allResultMap,aResultMap);
	    }    
	    return allResultMap;
	}
	/**
	 * 根据原数据ID生成
     * @param  ecoBomEntryIdSet
     * @param  isAll
     * @return 合并后的生成结果
     */
	public Map<String,Object> createStockChangeByKey(Set<Long> ecoBomEntryIdSet,boolean isAll){
	    if (ecoBomEntryIdSet.isEmpty()) {
	      return new HashMap<>(16);
	    }
	    // The set must not be null; an empty set returns an empty result.
	    return this.updateByAllData(ecoBomEntryIdSet,isAll);
	}
	/**
	 * 根据原bomEntryId，按变更单和BOM分组后逐组生成
     * @param  ecoBomEntryIdList
     * @return 合并后的生成结果
     */	
	public Map<String,Object> createStockChangeLoop(List<Long> ecoBomEntryIdList){
		if (ecoBomEntryIdList.isEmpty()) {
		      return new HashMap<>(16);
		}
		//按变更单和BOM分组，每组执行1次
		int size = ecoBomEntryIdList.size();
        Map<String,Object> allResultMap = new HashMap<>(16);
        // Groups the entries by change bill and BOM, keeping first-seen order, and runs
        // autoCreateStockChange once per group.
        Map<String,Map<Long,Long>> refMap = this.getEcoBomEntryRefMap(new HashSet<>(ecoBomEntryIdList));
        Map<String,List<Long>> groupMap = new HashMap<>(16);
        List<String> sortList = new ArrayList<>(16);
		for(int i=0; i < size; i++){
			 Long ecoBomEntryId = ecoBomEntryIdList.get(i);
			 String oneKeys = this.getSameKeys(ecoBomEntryId,refMap);
			 List<Long> gList = groupMap.get(oneKeys);
			 if(gList == null){
				 gList = new ArrayList<>(16);
			 }	
			 gList.add(ecoBomEntryId);
			 groupMap.put(oneKeys, gList);
			 if(!sortList.contains(oneKeys)){
				 sortList.add(oneKeys);
			 }
		}
		for(String oneKeys: sortList){
			List<Long> subList = groupMap.get(oneKeys);
			Map<String,Set<Long>> aMap = this.getMapset(subList,0L,refMap);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "createStockChangeLoop");
	        this.mergeMap(allResultMap,aResultMap);
		}    
	    return allResultMap;
	}
	
	/**
	 * Only presence counts; the stored value is never read.
	 */
	private boolean isCharaRuleno(Map<Long,Boolean> cacheMap,Long bomentryId){
		return cacheMap.containsKey(bomentryId);
	}
	
	/**
	 * Marks BOM entries that have a characteristic rule (fchararuleid > 0), first across whole
	 * BOMs and then for individual entries.
	 */
	private void initCharaRuleno(Set<Long> bomentryIdSet,Set<Long> bomIdSet,Map<Long,Boolean> cacheMap){
		//bomIdSet优先从bom直接更新
		if(!bomIdSet.isEmpty()){
			long startTime = System.currentTimeMillis();
		    SqlBuilder sb = new SqlBuilder();
		    sb.append(" select d.fentryid as fbomentryid ");
		    sb.append(" from t_pdm_mftbomentry d ");
		    sb.append(" where ");
		    sb.appendIn("d.fid",bomIdSet.toArray());
		    sb.append(" and exists(Select 1 from t_pdm_superbomchrulentry a where a.fentryid = d.fentryid and a.fchararuleid > 0) ");
		    try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb);) {
		      for (Row row : ds) {
		        cacheMap.put(row.getLong("fbomentryid"), Boolean.TRUE); 
		      }
		    }
		    long enddate = System.currentTimeMillis() - startTime;
		    log.info("initCharaRuleno1,cost:" + enddate + "ms,bomIdSet.size=" + bomIdSet.size());
		}
		//再按bomentryIdSet更新
		if(!bomentryIdSet.isEmpty()){
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
		    sb.append(" select fentryid as fbomentryid ");
		    sb.append(" from t_pdm_superbomchrulentry ");
		    sb.append(" where ");
		    sb.appendIn(" fentryid",bomentryIdSet.toArray());
		    sb.append(" and fchararuleid > 0 ");
		    try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb);) {
		      for (Row row : ds) {
		        cacheMap.put(row.getLong("fbomentryid"), Boolean.TRUE); 
		      }
		    }
		    long enddate = System.currentTimeMillis() - startTime;
		    log.info("initCharaRuleno2,cost:" + enddate + "ms,bomentryIdSet.size=" + bomentryIdSet.size());
	    }		
	}	

	private List<DynamicObject> initMftBomEntryFeatureData(DynamicObject bomentry, Map<String, Object> refStockDataMap,
			Map<String, String> bomResultCacheMap, Date expandBomDate, DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore) {

		List<DynamicObject> bomentryList = new ArrayList<DynamicObject>(16);

		// A non-feature entry with no characteristic rule on either side is returned as is,
		// without expansion.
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

		Long initBomEntryId = bomentry.getLong("entryid");
		List<BomBaseData> bbdList = null;
		Long transactionType = getLongValue(refStockDataMap, "transactiontypeid");
		Long configeCodeId = getLongValue(refStockDataMap, "configuredcode");
		Long productMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		Long routingId = getLongValue(refStockDataMap, "processroute");
		String orderNo = getStringValue(refStockDataMap, "orderno");

		// Only orders that pass isConfigBomInterface are expanded here; the other case is logged
		// as an error and returns an empty list.
		if (isConfigBomInterface(transactionType, productMaterialMasterId, configeCodeId)) {

			log.info("getAddDataStock,initMftBomEntryFeatureData,isConfigBomInterface");

			Long productOrgId = getLongValue(refStockDataMap, "org");

			JSONObject configCodeJs = new JSONObject();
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
					// Each expanded row on this BOM entry becomes a copy of the entry rewritten to
					// that row's material.
					if (bomEntryId.equals(initBomEntryId)) {
						Long materialMasterId = bbd.getMaterilID();
						DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialMasterId);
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

		if (!bomentryList.isEmpty()) {
			for (int i = 0; i < bomentryList.size(); i++) {
				DynamicObject cb = bomentryList.get(i);
				Long materialMftId = getLongId(cb, "entrymaterial");
				Long materialId = getLongId(cb, "entrymaterialid");
				// Every resulting entry must resolve to a material and a manufacturing record,
				// otherwise a business error names the BOM, the entry sequence and the order.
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

	private void reSetBomEntryMaterial(DynamicObject bomentry, DynamicObject mft, Long matserid) {

		bomentry.set("entrymaterial", mft.getLong("id"));
		bomentry.set("entrymaterialid", matserid);
		bomentry.set("entrymaterialattr", mft.getString("materialattr"));
		bomentry.set("entryunit", mft.getDynamicObject("mftunit").getLong("id"));

	}

	private List<Long> transIdQFilter(QFilter oldQFilter, String entityName) {

		long startTime = System.currentTimeMillis();

		// Grouping by stock bill and child BOM and keeping the largest entry id gives one line per
		// pair.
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

		// Does nothing unless auto-submit is on; otherwise both bill types are submitted and
		// audited, and their results are merged into resultMap.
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

		if (PlatformUtils.isNullSet(childBomIdSet)) {
			return;
		}

		// init childMap
		for (Long childbomid : childBomIdSet) {
			// Each child BOM is seeded with itself before the pairs found on stock lines are
			// recorded.
			addLongDataToMap(childMap, childbomid, childbomid);
		}

		String selectProperties = "stockentry.childbomid as childbomid,bomid as bomid";
		QFilter qFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
		if (otherFilter != null) {
			qFilter.and(otherFilter);
		}
		long startTime = System.currentTimeMillis();

		qFilter.and(getCommonQuery(filterObj));

		// Grouping by BOM and child BOM reads each pair once.
		String[] groups = new String[] { "bomid", "childbomid" };

		String stockEntityNumber = (String) filterObj.getDynamicObject("objectentity").getPkValue();
		try (DataSet omMftstockDataSet = QueryServiceHelper.queryDataSet(getAlgoxKeyString("getChilidBomMap"), stockEntityNumber,
				selectProperties, new QFilter[] { qFilter }, "").groupBy(groups).finish();) {
			while (omMftstockDataSet.hasNext()) {
				Row arow = omMftstockDataSet.next();
				Long bomId = arow.getLong("bomid");
				Long childbomid = arow.getLong("childbomid");
				addLongDataToMap(childMap, bomId, childbomid);
			}
		}
		long enddate = (System.currentTimeMillis() - startTime);

		log.info("getChilidBomMap,getStockDatacost:" + enddate + "ms,qFilter=" + qFilter.toString() + ",stockEntityNumber=" + stockEntityNumber);

	}

	/**
	 * True when the two sets share at least one id; neither input is changed.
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

	public Date getMinActTime(Set<Long> allEcoBomEntryIdSet) {

		Date minDate = null;

		SqlBuilder sb = new SqlBuilder();

		sb.append(" select", new Object[0]);
		sb.append(" facttime ", new Object[0]);
		sb.append(" from t_fmm_ecobomentry a ", new Object[0]);
		sb.append(" where  ", new Object[0]);
		// Returns the earliest act time of the given change entries, or null when none is found.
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

	public Map<String, Object> getBomIdSetByEco(Set<Long> allEcoBomEntryIdSet) {

		Date minDate = null;
		Date maxDate = null;

		Map<String, Object> dataMap = new HashMap<String, Object>(16);
		Set<Long> bomIdset = new HashSet<Long>(16);
		Set<Long> pentryIdSet = new HashSet<Long>(16);

		List<Long> sortEcoBomEntryIdList = new ArrayList<Long>(allEcoBomEntryIdSet.size());

		// Rows are sorted by act time, audit date, bill id and entry sequence, so
		// sortecobomentryidlist keeps that order.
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
	 * Sorts and joins the ids with a trailing "_"; the set {3, 1} gives "1_3_".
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
	 * Merges sets that share an id, in a single pass of pairwise checks, then gives each key the
	 * hash of its merged set's key string. The sets in childMap are changed in place.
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

	/**
	 * Copies are returned when materialId is given; otherwise the result is cached per BOM entry,
	 * stock bill and order type.
	 */
	public List<DynamicObject> getFeatureMaterialBomEntryList(Map<String, List<DynamicObject>> cacheMap,  DynamicObject bomentry,
			Map<String, Object> stockDataMap, Map<String, String> bomResultCacheMap, Date expandBomDate,
			DynamicObject childBom, Map<Long, Boolean> charaRuleMap, DynamicObject bomentryBefore, Long materialId) {

		// When a material is given, a copy of the passed bomentry is rewritten and the cache is
		// bypassed.
		if (!PlatformUtils.isNullLong(materialId)) {
			List<DynamicObject> bomEntryList = new ArrayList<DynamicObject>(16);
			Long productOrgId = getLongValue(stockDataMap, "org");
			DynamicObject mft = getMateriaMftDynamicObject(productOrgId, materialId);
			DynamicObject splitBomentry = PlatformUtils.copyDynamicObject(bomentry);
			reSetBomEntryMaterial(splitBomentry, mft, materialId);
			bomEntryList.add(splitBomentry);
			return bomEntryList;
		}

		Long stockId = getLongValue(stockDataMap, "id");
		String orderType = getStringValue(stockDataMap, "ordertype");
		String keyString = getUnionString(getUnionString(Long.valueOf(bomentry.getLong("entryid")), stockId), orderType);
		List<DynamicObject> bomEntryList = cacheMap.get(keyString);
		if (bomEntryList == null) {

			bomEntryList = initMftBomEntryFeatureData(bomentry, stockDataMap, bomResultCacheMap, expandBomDate, childBom,
					charaRuleMap,bomentryBefore);

			if (bomEntryList == null) {
				bomEntryList = new ArrayList<DynamicObject>(16);
			}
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

		// Filters by material only when several materials are involved; otherwise the input list
		// is returned itself.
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

	public boolean isConvertXN(Map<String, Object> stockDataMap, DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {

		// True when the stock line or the after entry is jump-level.
		boolean isJumpLevel = getBooleanValue(stockDataMap, "stockentry.isjumplevel");
		if (isJumpLevel) {
			return isJumpLevel;
		}

		boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");
		return isJumpLevel2;
	}

	/**
	 * True only when the before entry is jump-level and the after entry is not.
	 */
	public boolean isConvertUnXN(DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter) {

		boolean isJumpLevel = ecoBomEntry.getBoolean("entryisjumplevel");

		boolean isJumpLevel2 = ecoBomEntryAfter.getBoolean("entryisjumplevel");

		return isJumpLevel && !isJumpLevel2;
	}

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
	 * Parent entry ids of the given lines; ids of 0 are included as they are.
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

	/**
	 * Always expands with type "E", using the order's BOM, org, route, configured code and
	 * quantity. The parent material defaults to the entry's material.
	 */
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

    @SuppressWarnings("unchecked")
    public void resetRemark(List<Map<String, Object>> stockDataList, String addRemark) {
        // The new text is put in front of the existing remark, separated by a space.
        int size = stockDataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String remark = getStringValue(stockDataMap, "remark");
            stockDataMap.put("remark", addRemark + " " + remark);
        }
    }

    private DataSet getSortEcoBomData(Set<Long> ecoBomEntryIdSet) {
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",d.fid as fpentryid ");
        sb.append(",d2.fentryid as fecobomentryid ");
        sb.append(",d.fbomid as fbomid ");
        sb.append(",h.fauditdate as fauditdate ");
        sb.append(",d2.facttime as facttime ");
        sb.append(",d.fseq as fpseq ");
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
        // Rows are sorted by act time, audit date, bill id and entry sequence; the caller must
        // close the data set.
        return DB.queryDataSet(getAlgoxKeyString("splitEcoBomData"), scmDBRoute, sb)
        		.orderBy(new String[]{"facttime","fauditdate","fid","fpseq"});
    }

    /**
    * 功能描述: 将变更单，根据变更单审核 + 父项独立拆分
    * @param: @param ecoBomEntryIdSet
    * @param: @return
    * @return: List<List<Long>>
    */
    public List<List<Long>> splitEcoBomData(Set<Long> ecoBomEntryIdSet) {
        List<List<Long>> splitList = new ArrayList<List<Long>>(16);
        if (ecoBomEntryIdSet.isEmpty()) {
            return splitList;
        }
        // With the loop-mode parameter off, or a single entry, everything runs as one batch.
        boolean effectOrderLoopMode = PdmParamSetHelper.getBooleanParamValue("ECN_EffectOrderLoopMode");
        //只有1条时，不需要拆分，或者外部不是循环模式，非循环调用，也直接全部返回即可
        if (!effectOrderLoopMode || ecoBomEntryIdSet.size() == 1) {
        	splitList.add(new ArrayList<Long>(ecoBomEntryIdSet));
        	return splitList;
        }
        Map<String, Object> bomMap = getBomIdSetByEco(ecoBomEntryIdSet);
        Set<Long> childBomIdSet = (HashSet<Long>)bomMap.get("bomidset");
        if (log.isInfoEnabled()) {
            log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------ecoBomEntryIdSet.size:" + ecoBomEntryIdSet.size() + ",childBomIdSet.size =" + childBomIdSet.size());
        }
        //父项仅1个时，不需要拆分，直接全部返回即可
    	if (childBomIdSet.size() == 1) {
			// A single parent BOM runs as one batch in sorted order.
			List<Long> sortEcoBomEntryIdList = (ArrayList<Long>)bomMap.get("sortecobomentryidlist");
    		splitList.add(sortEcoBomEntryIdList);
    		return splitList;
    	}

        // Without any configuration the result is an empty list, so no batch runs.
        Map<Object, DynamicObject> filterMap = getEcoFilterMap("A");
        if (null == filterMap || filterMap.isEmpty()) {
            return splitList;
        }
        Map<Long, Set<Long>> childMap = new HashMap<Long, Set<Long>>(16);
        for (Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
            DynamicObject filterObj = filters.getValue();
            //获取选定的子项下的父项集合Map
        	getChilidBomMap(childBomIdSet, null, filterObj, childMap);
        }
        if (log.isInfoEnabled()) {
        	log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------childMap.size:" + childMap.size());
        }

        //整理父项分组，key是BOM id，value是分组标识
        Map<Long, Integer> bomKeyMap = initBomSetGroup(childMap);

        Map<Integer, List<Long>> splitMap = new HashMap<Integer, List<Long>>(16);
        DataSet ds = this.getSortEcoBomData(ecoBomEntryIdSet);
        try {
        	for (Row row : ds) {
	            Long childBomId = row.getLong("fbomid");
	            Long fecobomentryid = row.getLong("fecobomentryid");
	            int keyHashCode = bomKeyMap.get(childBomId);
	            // A hash of 0 falls back to the BOM id's string hash.
	            if (keyHashCode == 0) {
	            	//说明没在childMap中找到相同的父项，用BOM id的hashcode做为key
	            	keyHashCode = String.valueOf(childBomId).hashCode();
	            }
	            List<Long> aList = splitMap.get(keyHashCode);
	            if (aList == null) {
	            	aList = new ArrayList<Long>(16);
	            }
	            aList.add(fecobomentryid);
	            splitMap.put(keyHashCode, aList);
	        }
        } finally {
        	if (ds != null) {
        		ds.close();
        	}
        }

        for (Map.Entry<Integer, List<Long>> entrys : splitMap.entrySet()) {
            splitList.add(entrys.getValue());
        }
        return splitList;
    }

    /**
    * 功能描述: 如果变更单到变更前子项 1:n 变更后子项时，则将对应的子项合并到相同的Id集合中
    * @param: @param splitList
    * @param: @param refMap
    * @param: @return
    * @return: List<List<Long>>
    */
    public List<List<Long>> splitEcoBomDataMerge(List<List<Long>> splitList, Map<String, Map<Long, Long>> refMap) {
        if (PlatformUtils.isNullList(splitList)) {
            return splitList;
        }
        int size=splitList.size();
        List<List<Long>> mergeList = new ArrayList<List<Long>>(size);
        List<Long> oneMergeList = new ArrayList<Long>(size);
        Map<String, List<Long>> groupMap = new HashMap<String, List<Long>>(16);
        for (int i = 0; i < size; i++) {
            List<Long> oneList = splitList.get(i);
            if (PlatformUtils.isNullList(oneList)) {
                continue;
            }
            // Single-entry groups are gathered into one list, which is always appended last, even
            // when empty.
            if (oneList.size() == 1) {
                //只有1个，不用处理
            	oneMergeList.addAll(oneList);
                continue;
            }
            groupMap = new HashMap<String, List<Long>>(16);
            for (int j = 0; j < oneList.size(); j++) {
                Long id = oneList.get(j);
                String oneKeys = getSameKeys(id, refMap);
                List<Long> gList = groupMap.get(oneKeys);
                if (gList == null) {
                    gList = new ArrayList<Long>(16);
                }
                gList.add(id);
                groupMap.put(oneKeys, gList);
            }

            for (Map.Entry<String, List<Long>> es : groupMap.entrySet()) {
                mergeList.add(es.getValue());
            }
        }
        mergeList.add(oneMergeList);
        return mergeList;
    }

    /**
    * 功能描述: 拷贝新的数据集，如果超过100行，则每100行，新增一个集合
    * @param: @param lists
    * @param: @return
    * @return: List<List<Map<String,Object>>>
    */
    public List<List<Map<String, Object>>> splitEffectOrderData(List<Map<String, Object>> lists) {
        List<List<Map<String, Object>>> splitList = new ArrayList<List<Map<String, Object>>>(16);
        //lists按 订单类型 + 订单id + 变更单id + 相同批次号 作为key，进行相同的key的集合分组
        int size = lists.size();
        // Up to 100 rows stay in one batch; larger lists are grouped by order type, stock bill,
        // change entry and batch id before they are packed.
        if (size <= EFFECTORDERBATCHMAXSIZE) {
            splitList.add(lists);
            return splitList;
        }
    	
        //如果超过100行，则每100行，新增一个集合
        Map<String, List<Map<String, Object>>> groupMap = new HashMap<String, List<Map<String, Object>>>(16);
        for (int i = 0; i < size; i++) {
            Map<String, Object> datas = lists.get(i);
            Long stockId = getLongValue(datas, "stockid");
            Long ecoBomEntryId = getLongValue(datas, "ecobomentryid");
            Long sameBatchId = getLongValue(datas, "samebatchid");
            String orderType = getStringValue(datas, "ordertype");
            String keyString = orderType + "_" + stockId + "_" + ecoBomEntryId + "_" + sameBatchId;

        	List<Map<String, Object>> groupList = groupMap.get(keyString);
        	if (groupList == null) {
        		groupList = new ArrayList<Map<String, Object>>(16);
        	}
        	groupList.add(datas);
        	groupMap.put(keyString, groupList);
        }
        
        //每改为100行
        List<Map<String, Object>> mergeList = new ArrayList<Map<String, Object>>(EFFECTORDERBATCHMAXSIZE);
        for (Entry<String, List<Map<String, Object>>> entrys : groupMap.entrySet()) {
        	List<Map<String, Object>> childList = entrys.getValue();
            mergeList.addAll(childList);
            int childSize = mergeList.size();
            // Example: groups of 60, 50 and 30 rows give a batch of 110 and then a batch of 30.
            if (childSize >= EFFECTORDERBATCHMAXSIZE) {
            	splitList.add(mergeList);
            	mergeList = new ArrayList<Map<String, Object>>(EFFECTORDERBATCHMAXSIZE);
            }
        }
        if (mergeList.size() > 0) {
            splitList.add(mergeList);
        }
        log.info("-----------splitEffectOrderData------splitList.size=" + splitList.size() + ",lists.size = " + lists.size());
        return splitList;
    }

    /**
    * 功能描述: 判断当前日期，在组件的生效&失效时间内，才数据走执行
    * @param: @param expandBomDate
    * @param: @param bomentry
    * @param: @return
    * @return: boolean
    */
    public boolean isValidDate(Date expandBomDate, DynamicObject bomentry) {
        Date validDate = bomentry.getDate("entryvaliddate");
        Date inValidDate = bomentry.getDate("entryinvaliddate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String expandBomDates = sdf.format(expandBomDate);
        String validDates = sdf.format(validDate);
        String inValidDates = sdf.format(inValidDate);
        // Compares formatted date strings with both ends inclusive. Example: expansion 2 May
        // within a window from 1 May to 31 May is valid.
        if (expandBomDates.compareTo(validDates) >=0 && expandBomDates.compareTo(inValidDates) <= 0) {
            return true;
        }
        return false;
    }

    /**
    * 功能描述: 获取 订单需求的开始日期查询过滤条件
    * @param: @param maxActTime
    * @param: @param minActTime
    * @param: @param hisMinActTime
    * @param: @param filterObj
    * @param: @param isAdd
    * @param: @return
    * @return: QFilter
    */
    private QFilter genDateQueryFilter(Date maxActTime, Date minActTime, Date hisMinActTime,
	DynamicObject filterObj, boolean isAdd) {
        // Builds the database pre-filter that matches isDateMatch: add mode A filters on planned
        // start, and the other modes filter on demand date. With no usable date, no filter is
        // returned.
        QFilter otherFilter = null;
        if (isAdd) {
            String addMode = filterObj.getString("datematchadd");
            if ("A".equals(addMode)) {//变更单生效时间，替换-启用日期
                if (minActTime != null) {
                    otherFilter = new QFilter("orderentryid.planbegintime", ">=", minActTime);
                }
            } else if ("B".equals(addMode) || "C".equals(addMode)) {
                // Modes B and C use the earliest date from the configuration's delay instead of
                // the change entry dates.
                otherFilter = new QFilter("stockentry.demanddate", ">=", getMinDateByDelay(filterObj, hisMinActTime));
            }
        } else {
        	String editMode = filterObj.getString("datematchedit");
            if ("A".equals(editMode)) {
                if (minActTime != null) {
                    otherFilter = new QFilter("stockentry.demanddate", ">=", minActTime);
                } 
            } else if ("B".equals(editMode) || "C".equals(editMode)) {
                otherFilter = new QFilter("stockentry.demanddate", ">=", getMinDateByDelay(filterObj, hisMinActTime));
            }
        }
        return otherFilter;
    }

    /**
    * 功能描述: 保存原分子分母，并将gridmap中的分子分母 放入stockdataMap
    * @param: @param stockDataMap
    * @param: @param gridmap
    * @return: void
    */
    @SuppressWarnings("unchecked")
	private void setQtyValue(Map<String, Object> stockDataMap, Map<String, Object> gridMap) {
        // Saves the old quantity, then copies the row's new quantity back onto the stock line, so
        // updateStockNextData can compare old and new.
        stockDataMap.put("oldqtynumerator", stockDataMap.get("stockentry.qtynumerator"));
        stockDataMap.put("oldqtydenominator", stockDataMap.get("stockentry.qtydenominator"));
        stockDataMap.put("stockentry.qtynumerator", gridMap.get("qtynumerator"));
        stockDataMap.put("stockentry.qtydenominator", gridMap.get("qtydenominator"));
    }

    /**
    * 功能描述: 差量分子分母计算 newfraction - 所有子项汇总后的分子分母
    * @param: @param stockDataMapList
    * @param: @param newfraction
    * @param: @return
    * @return: Fraction
    */
    @SuppressWarnings("unchecked")
	private Fraction getDiffFractionByList(List<Map<String, Object>> stockDataMapList, Fraction newfraction) {
        //汇总初始值为0，分母为1
        BigDecimal oldMole = BigDecimal.ZERO;
        BigDecimal oldDone = BigDecimal.ONE;

        if (!PlatformUtils.isNullList(stockDataMapList)) {
            for (Map<String, Object> stockDataMap : stockDataMapList) {
                BigDecimal stockfz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
                BigDecimal stockfm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
                // The running total starts at 0/1. The result is the new fraction minus the total:
                // rows of 1/2 and 1/4 against a new fraction of 1/2 give -1/4 (a decrease), and an
                // empty list gives the new fraction.
                Fraction sumFraction = PlatformUtils.qtyAdd(oldMole, oldDone, stockfz, stockfm);
                oldMole = sumFraction.getMole();
                oldDone = sumFraction.getDone();
            }
        }
        BigDecimal newMole = newfraction.getMole();
        BigDecimal newDone = newfraction.getDone();
        return PlatformUtils.qtySub(newMole, newDone, oldMole, oldDone);
    }

    /**
    * 功能描述: 父项为跳层件时，将子项的差量单位用量按订单行依次分配，生成修改记录
    * @param: @param sameBatchId 相同批次号
    * @param: @param updateStockList 需要更新的订单明细集合
    * @param: @param ecoBomEntryAfter 变更后的变更单组件行
    * @param: @param changeBill 变更单
    * @param: @param filterObj 过滤方案
    * @param: @param totalDiffFraction 差量单位用量
    * @param: @param parentStockEntryId 父项订单明细id
    * @param: @return
    * @return: List<Map<String,Object>>
    */
    private List<Map<String, Object>> updateChildStockDataQty(Long sameBatchId, List<Map<String, Object>> updateStockList,
        DynamicObject ecoBomEntryAfter, DynamicObject changeBill, DynamicObject filterObj,
        Fraction totalDiffFraction, Long parentStockEntryId) {
        // Spreads one quantity difference over existing lower-level lines, in the same way as
        // genStockEditDiffData: an increase goes to the first line, and a decrease uses up lines
        // in order.
        BigDecimal diffQtyFz = totalDiffFraction.getMole();
        BigDecimal diffQtyFm = totalDiffFraction.getDone();
        log.info("mmc-pdm-updateChildStockDataQty,stockData is Exists ,this addQty,diffQtyFz=" + diffQtyFz + ",diffQtyFm=" + diffQtyFm
        	+ ",filterObj = " + filterObj.getString("number"));

		//已存在于导入模版列表中的订单分录行，不执行更新
		Map<String, String> xStockMap = getXStockDataMap(updateStockList);

		BigDecimal diffFzQty = MMCUtils.divide(diffQtyFz, diffQtyFm);
        List<Map<String, Object>> gridList = new ArrayList<Map<String, Object>>(16);        
        for (int j = 0; j < updateStockList.size(); j++) {
	        Map<String, Object> stockDataMap = updateStockList.get(j);
	        Long stockEntryId = getLongValue(stockDataMap, "stockentry");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long materialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
			String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "", String.valueOf(materialId));
			//如果已经存在导入模版列表中，则不执行更新。
			if (xStockMap.containsKey(xStockString)) {
				//差量置为0，后续行不再变更
				diffFzQty = BigDecimal.ZERO;
				log.info("getEditDataStock,updateChildStockDataQty,xstockMap.containsKey(xStockString) ,xStockString = " + xStockString);
				if (isShowDetialLog()) {
					LogUtils.genLogs16(logs, stockDataMap, xStockMap.get(xStockString));
				}
	            continue;
	        }

	        BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
	        if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) {
	            //加数量
	            String changeType = "A";
	            //正数，直接使用差量
	            BigDecimal changeUnitFz = diffFzQty;
	            BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);

	            //父项物料是跳层件，子项同步变更
	            Map<String, Object> dataMap = this.copyMap(stockDataMap);

				dataMap.put("samebatchid", sameBatchId);
				dataMap.put("parentstockentryid", parentStockEntryId);

	            String remark = String.format(ResManager.loadKDString("父项为跳层件新增物料，子项同步增加时，由于已存在于组件清单中，本次执行修改操作，增加单位数量“%1$s”。", "GetEcoEffectOrderBusiness_30", "mmc-pdm-business", new Object[0]),
	            		changeUnitFz);
	            dataMap.put("remark", remark);
	            Map<String, Object> gridMap = this.genGrideDataMap(dataMap, ecoBomEntryAfter, ecoBomEntryAfter,
	                changeBill, null, null, null, changeType, diffQtyFz, diffQtyFm, changeStandQty, filterObj);
	            
	            gridList.add(gridMap);
	            diffFzQty = BigDecimal.ZERO;
	            //同步记录更新
	            this.setQtyValue(stockDataMap, gridMap);
	        } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
	            //减数量
	            String changeType = "B";
	            //需要考虑减少的数量，是否超过了原本数量。如果超过了数量，则只能按原数量减完，剩余差量由后面的行继续扣减
	            BigDecimal stockFz = MMCUtils.divide(getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
	        		getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"));
	            BigDecimal changeUnitFz = stockFz;
	            BigDecimal changeFz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
	            BigDecimal changeFm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
	            if (diffFzQty.abs().compareTo(stockFz) >= 0) {
	                //剩余值扣出本行，负数
	            	diffFzQty = diffFzQty.add(stockFz);
	            } else {
	                //剩余值已经够当前额度了
	            	changeUnitFz = diffFzQty.abs();
	                //分摊完，剩余值为0
	            	diffFzQty = BigDecimal.ZERO;
	                //剩余值不够时，填多少，减少多少，转为单位值的分子分母
	                Fraction changeFraction = PlatformUtils.convertToFraction(changeUnitFz);
	                changeFz = changeFraction.getMole();
	                changeFm = changeFraction.getDone();
	            }
	            //用本行扣减的单位用量乘以数量
	            BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);

	            //父项物料是跳层件，子项同步变更
	            Map<String, Object> dataMap = this.copyMap(stockDataMap);

				dataMap.put("samebatchid", sameBatchId);
				dataMap.put("parentstockentryid", parentStockEntryId);

	            String remark = String.format(ResManager.loadKDString("父项为跳层件新增物料，子项同步增加时，由于已存在于组件清单中，本次执行修改操作，减少单位数量“%1$s”。", "GetEcoEffectOrderBusiness_31", "mmc-pdm-business", new Object[0]),
	            		changeUnitFz);
	            dataMap.put("remark", remark);
	            Map<String, Object> gridMap = this.genGrideDataMap(dataMap, ecoBomEntryAfter, ecoBomEntryAfter,
	                changeBill, null, null, null, changeType, changeFz, changeFm, changeStandQty, filterObj);
	            
	            gridList.add(gridMap);
	            //同步记录更新
	            this.setQtyValue(stockDataMap, gridMap);
	        }
        }
        return gridList;
    }

    @Override
    public int getIdBatchMaxSize() {
        // Batch size reported to the base class.
        return 50000;
    }
    
    /**
     * For unaudited change bills whose BOM entry is missing, builds an entry in memory and points
     * the change entry at it, so later lookups find it. Nothing is saved.
     */
    private void initUnAuditEntrys(Map<Long, DynamicObject> ecobomEntryMap,
    	Map<Long, DynamicObject> mftBomEntryMap, Map<Long, DynamicObject> changeBillMap) {
        for (Entry<Long, DynamicObject> ecoEntryMaps : ecobomEntryMap.entrySet()) {
            DynamicObject ecoBomEntry = ecoEntryMaps.getValue();
            Long bomentryId = ecoBomEntry.getLong("bomentry");
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");

            DynamicObject changeBill = changeBillMap.get(ecoBomId);
            boolean isAuditChangeBill = this.isAuditStatus(changeBill);
            //已审核状态的，不回写
            if (isAuditChangeBill) {
                continue;
            }
            DynamicObject bomEntry = mftBomEntryMap.get(bomentryId);
            //BOM行已存在时，不再新建
            if (bomEntry != null) {
                continue;
            }

            Long bomId = this.getBomId(changeBill, bomEntry, ecoBomId);

            bomEntry = this.buildBomEntry(ecoBomEntry, bomId);
            bomentryId = bomEntry.getLong("entryid");
            mftBomEntryMap.put(bomentryId, bomEntry);
            // Changes the queried change entry in place to use the new id.
            ecoBomEntry.set("bomentry", bomentryId);
        }
    }

    /**
    * 功能描述: 根据变更单组件行构建制造BOM组件行
    * @param: @param ecoBomEntry
    * @param: @param bomId
    * @param: @return
    * @return: DynamicObject
    */
    public DynamicObject buildBomEntry(DynamicObject ecoBomEntry, Long bomId) {
        // Copies change-entry fields onto a new manufacturing BOM entry with a fresh id and
        // sequence 0. The change entry's entrymaterialmft becomes entrymaterial, and its
        // entrymaterial becomes entrymaterialid.
        DynamicObject bomEntry = BusinessDataServiceHelper.newDynamicObject("pdm_mftbomentry");
        Long entryID = ID.genLongId();
        bomEntry.set("id", entryID);
        bomEntry.set("entryid", entryID);
        bomEntry.set("entryseq", 0);//序号给0
        bomEntry.set("entryvaliddate", ecoBomEntry.get("entryvaliddate"));
        bomEntry.set("entryinvaliddate", ecoBomEntry.get("entryinvaliddate"));
        bomEntry.set("entrymaterialattr", ecoBomEntry.get("entrymaterialattr"));
        bomEntry.set("entrymaterial", ecoBomEntry.get("entrymaterialmft"));
        bomEntry.set("entryunit", ecoBomEntry.get("entryunit"));
        bomEntry.set("entryqtytype", ecoBomEntry.get("entryqtytype"));
        bomEntry.set("entryqtynumerator", ecoBomEntry.get("entryqtynumerator"));
        bomEntry.set("entryqtydenominator", ecoBomEntry.get("entryqtydenominator"));
        bomEntry.set("entryisjumplevel", ecoBomEntry.get("entryisjumplevel"));
        bomEntry.set("bomid", bomId);
        bomEntry.set("entryconfiguredcode", ecoBomEntry.get("entryconfiguredcode"));
        bomEntry.set("entrymaterialid", ecoBomEntry.get("entrymaterial"));
        bomEntry.set("entryversion", ecoBomEntry.get("entryversion"));
        bomEntry.set("auxpropertyid", ecoBomEntry.get("entryauxproperty"));
        bomEntry.set("entryfixscrap", ecoBomEntry.get("entryfixscrap"));
        bomEntry.set("entryscraprate", ecoBomEntry.get("entryscraprate"));
        bomEntry.set("entrytype", ecoBomEntry.get("entrytype"));
        bomEntry.set("entryisreplace", ecoBomEntry.get("entryisreplace"));
        bomEntry.set("entryreplaceplan", ecoBomEntry.get("entryreplaceplan"));
        bomEntry.set("entryisreplaceplanmm", ecoBomEntry.get("entryisreplaceplanmm"));
        bomEntry.set("reppriority", ecoBomEntry.get("reppriority"));
        bomEntry.set("featuretype", ecoBomEntry.get("featuretype"));
        return bomEntry;
    }
}
