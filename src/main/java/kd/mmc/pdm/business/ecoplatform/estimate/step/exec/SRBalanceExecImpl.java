/*
 * Balances cached supply rows against demand rows of the same ECO BOM entry and saves one estimate
 * result head per entry, with one child row per matched demand. exec loads the JSON rows through
 * loadRedisCacheData and groups them with initGroupByEcoBomEntry. It then runs up to four passes
 * over the groups: pass 1 sets each head's time point from its own demands, and passes 2 to 4 cap
 * demands at dates found through group-key and reference-key heads recorded in pass 1. Afterwards
 * updateRepeatData and setAfterActTimeValue fix final time points and copy values onto repeat
 * rows, estimate statuses are set, and the heads are saved in one transaction. The four counts can
 * also be added to the cache.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 产品数据池供需行物料按时间顺序匹配实现类
 */
public class SRBalanceExecImpl extends EcoEstimateBaseStep {

	private final static Log log = LogFactory.getLog(SRBalanceExecImpl.class);

	/**
	 * Shared instance returned by getInstance; it holds no per-run data, since exec keeps all
	 * working state in local variables.
	 */
	private static SRBalanceExecImpl impl = null;

	/**
	 * 获取实例
	 */
	public static SRBalanceExecImpl getInstance() {
		// Created on the first call; every later call returns the same object.
		if (impl == null) {
			impl = new SRBalanceExecImpl();
		}

		return impl;
	}

	/**
	 * 获取指定供需组供需行的ID，循环处理供需行物料按时间顺序匹配
	 * @param env 预测运行日志和后续相关信息实体
	 * @param planProgram 预测运行方案实体数据包（环境信息，可为空对象）
	 * @param runLog 预测运行日志实体数据包（环境信息，可为空对象）
	 * @param envCacheMap 预测运行环境Cache（环境信息，可为空对象）
	 * @param supAndReqKeySet 供需组合的ID字符串，主要从Cache中获取供需行数据，需要保证唯一（业务数据，不可为空）
	 * @param isCache 是否记录数据到Cache，不需要记录到Cache可以节约处理时间（环境信息，必传）
	 */
	public Map<String, Object> exec(ExecutionEnv env, DynamicObject planProgram, DynamicObject runLog,
			Map<String, String> envCacheMap, Set<String> supAndReqKeySet, boolean isCache) {
		// Every head that addResultHeadData creates is appended here, and only this list is
		// post-processed and saved.
		List<DynamicObject> resultList = new ArrayList<>(supAndReqKeySet.size());
		// With an environment, its params, run log and plan program replace whatever the caller
		// passed for those three arguments.
		if (env != null) {
			// 初始化变量值
			init(env);
			// 预测运行环境Cache（环境信息，可为空对象）
			envCacheMap = env.getParams();
			// 预测运行日志实体数据包（环境信息，可为空对象）
			runLog = env.getRunLog();
			// 预测运行方案实体数据包（环境信息，可为空对象）
			planProgram = getPlanProgram(env);
		} else {
			// 初始化变量值
			init(runLog);
		}
		// Used only to compare the previous demand date with the current one at one-second
		// precision, ignoring milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 供需行处理数量
		int dataAmount = 0;
		// 预测运行方案中获取单据测试评估状态
		boolean isEstimateStatusUpdate = isEstimateStatus(planProgram);
		// 动态顺位类型
		String shiftingtype = getShiftingType(planProgram);
		// 供需结果主表、供需行结果实体Map临时存储
		// ECO供需单（供需结果主表）主表id、供需结果实体Map临时存储
		Map<Long, DynamicObject> resultMap = new HashMap<>(16);
		// Keyed by ECO BOM entry id plus demand entry id, so one child row exists per group and
		// demand however many supply rows or passes reach it.
		Map<String, DynamicObject> resultEntryMap = new HashMap<>(16);
		// 组号关键时间实体Map临时存储
		Map<String, DynamicObject> groupKeyMap = new HashMap<>(16);
		// 参考号关键时间实体Map临时存储
		Map<String, DynamicObject> refKeyMap = new HashMap<>(16);

		// Holds the raw supply and demand JSON strings under their derived cache keys; both keys
		// are stored even when the cached value is empty.
		Map<String, String> redisMap = loadRedisCacheData(supAndReqKeySet);
		// key为ECO物料清单分录id
		Map<Long, JSONArray> supplyMap = new HashMap<>(64);
		Map<Long, JSONArray> requireMap = new HashMap<>(64);
		// The groups are keyed by ECO BOM entry id. Each demand list holds only demand rows on or
		// after some supply date in that group with quantity above zero. A demand row appears
		// only once even when several supply rows qualify it.
		initGroupByEcoBomEntry(supAndReqKeySet, redisMap, supplyMap, requireMap);
		log.info("SRBalanceExecImpl-supAndReqKeySet.size = " + supAndReqKeySet.size());
		// 测试评估状态类型为B的ECO类型，预计延长时间实体Map临时存储
		Map<Long, DynamicObject> ecoTypeMap = null;
		// Shared across passes by getKeyNumbers so each material or feature type is loaded at most
		// once per run, under distinct key prefixes.
		Map<String, DynamicObject> cacheValueMap = new HashMap<>(64);
		// 是否禁用组号
		boolean isDisableGroupNo = PlatformUtils.isDisableGroupNo();
		// The pass order matters: pass 1 fills groupKeyMap and refKeyMap and sets oldacttime, pass
		// 2 writes groupacttime, and passes 3 and 4 read groupacttime through getKeyDate. Passes 2
		// and 4 are skipped when group numbers are disabled.
		for (int loop = 1; loop <= 4; loop++) {
			if (isDisableGroupNo && (loop == 2 || loop == 4)) {
				continue;
			}
			// A pass that needs key heads is skipped when pass 1 recorded none; pass 4 needs both
			// kinds.
			if (loop == 2 && (groupKeyMap == null || groupKeyMap.isEmpty())) {
				continue;
			}
			if (loop == 3 && (refKeyMap == null || refKeyMap.isEmpty())) {
				continue;
			}
			if (loop == 4 && (groupKeyMap == null || groupKeyMap.isEmpty() || refKeyMap == null || refKeyMap.isEmpty())) {
				continue;
			}
			// 供给行循环匹配
			for (Map.Entry<Long, JSONArray> sups : supplyMap.entrySet()) {
				Long supKeyId = sups.getKey();
				JSONArray supplyArray = sups.getValue();
				if (supplyArray == null || supplyArray.isEmpty()) {
					continue;
				}
				// A group has no demand list when every supply row in it is an exception row; the
				// empty array makes the demand loop do nothing.
				JSONArray requireArray = requireMap.get(supKeyId);
				if (requireArray == null) {
					requireArray = new JSONArray();
				}
				int supSize = supplyArray.size();
				int reqSize = requireArray.size();
				// 排序
				if (reqSize > 1) {
					// Sorting in place changes the array kept in requireMap, so later passes see
					// date order too. The running remainder below depends on walking demands from
					// the earliest date.
					requireArray.sort(Comparator.comparing(obj -> ((JSONObject) obj).getDate("billdate"),
							Comparator.nullsFirst(Comparator.naturalOrder())));
				}
				// dataAmount counts one for each supply row and one for each demand row visited
				// per supply row, in every pass that runs.
				for (int i = 0; i < supSize; i++) {
					// 累计处理行数增加
					dataAmount++;
					JSONObject supObject = supplyArray.getJSONObject(i);
					Long materialId = supObject.getLong("material");
					// 生成或获取供需结果实体
					DynamicObject result = resultMap.get(supKeyId);
					// The head is created before the exception check, so exception rows still
					// produce a saved head and add their material.
					if (result == null) {
						result = addResultHeadData(resultList, supObject, runLog, planProgram);
						resultMap.put(supKeyId, result);
					}
					// 更新物料多重值文本
					genMulMaterialValue(materialId, result);
					// 供需行异常，不参与供需平衡
					if (isExceptionError(supObject) || isExceptionRepeat(supObject)) {
						// Exception rows stop here and take no part in matching or in the key
						// maps.
						continue;
					}
					// 本供给行的时间、数量、组号、参考号等
					Date supplyDate = supObject.getDate("billdate");
					BigDecimal supplyQty = supObject.getBigDecimal("qty");
					String entryGroupNo = supObject.getString("entrygroupno");
					Long ecoBillPentryId = supObject.getLong("billentryid");
					String entryRefNo = supObject.getString("entryrefno");
					// 供给行分录ID_组号字符串
					String groupNoKeyString = PlatformUtils.getUnionString(ecoBillPentryId, entryGroupNo);
					// 将满足组关键要求的物料保存缓存Map，用于下次计算参考一致
					if (supObject.getBoolean("groupkey") && loop == 1 && !PlatformUtils.isNullString(entryGroupNo)) {
						// Recorded only in pass 1; a later row with the same key replaces the
						// earlier head.
						groupKeyMap.put(groupNoKeyString, result);
					}
					// 将满足参考关键要求的物料保存缓存Map，用于下次计算参考一致
					if (supObject.getBoolean("refkey") && loop == 1 && !PlatformUtils.isNullString(entryRefNo)) {
						// Reference keys use the reference number alone; the last pass-1 row with
						// a given number wins.
						refKeyMap.put(entryRefNo, result);
					}
					// 没有配置组号或参考号将直接跳过之后平衡
					if ((loop == 2 && PlatformUtils.isNullString(entryGroupNo))
							|| (loop == 3 && PlatformUtils.isNullString(entryRefNo))
							|| (loop == 4 && PlatformUtils.isNullString(entryRefNo))) {
						// Passes 3 and 4 both need a reference number. Pass 4 finds its group
						// through the reference head, not through the row's own group number.
						continue;
					}
					// 已经匹配到的组关键、参考关键物料的编码、时点日期
					String groupNoKeyNumbers = null;
					Date groupNoKeyDate = null;
					String refNoKeyNumbers = null;
					Date refNoKeyDate = null;
					// Pass 2 takes the pass-1 time point of the matching group-key head. Pass 3
					// takes the reference head's group date, or its own time point. Pass 4 follows
					// the reference head to its group-key head and takes that head's group date or
					// time point.
					if (loop == 2) {
						// 获取已经匹配到的组关键物料对象
						DynamicObject groupNoResult = groupKeyMap.get(groupNoKeyString);
						if (groupNoResult != null) {
							groupNoKeyNumbers = getKeyNumbers(groupNoResult, cacheValueMap);
							groupNoKeyDate = groupNoResult.getDate("oldacttime");
						}

					} else if (loop == 3) {
						// 获取已经匹配到的参考关键物料对象
						DynamicObject refNoResult = refKeyMap.get(entryRefNo);
						if (refNoResult != null) {
							refNoKeyNumbers = getKeyNumbers(refNoResult, cacheValueMap);
							refNoKeyDate = getKeyDate(refNoResult, loop);
						}
					} else if (loop == 4) {
						// 通过参考关键物料的组号，取组关键物料的日期
						DynamicObject refNoResult = refKeyMap.get(entryRefNo);
						if (refNoResult != null) {
							// The reference head's group number and supply entry id rebuild the
							// same key format that was used to fill groupKeyMap in pass 1.
							entryGroupNo = refNoResult.getString("entrygroupno");
							ecoBillPentryId = refNoResult.getLong("supplyentryid");
							groupNoKeyString = PlatformUtils.getUnionString(ecoBillPentryId, entryGroupNo);
							if (groupKeyMap != null && !PlatformUtils.isNullString(entryGroupNo)) {
								DynamicObject groupNoResult = groupKeyMap.get(groupNoKeyString);
								if (groupNoResult != null) {
									refNoKeyDate = getKeyDate(groupNoResult, 3);
								}
							}
						}
					}
					// Fields are written only when a value was found, so a value from an earlier
					// supply row or pass stays in place otherwise.
					if (!StringUtils.isEmpty(groupNoKeyNumbers)) {
						result.set("groupkeynumbers", groupNoKeyNumbers);
					}
					if (!StringUtils.isEmpty(refNoKeyNumbers)) {
						result.set("refkeynumbers", refNoKeyNumbers);
					}
					if (groupNoKeyDate != null) {
						result.set("groupacttime", groupNoKeyDate);
					}
					if (refNoKeyDate != null) {
						result.set("refacttime", refNoKeyDate);
					}
					// 每个供给行数量平衡之后剩余的数量，默认为全部供给数量
					BigDecimal syQty = supplyQty;
					// 匹配到满足条件的需求行日期
					Date newTranStartDate = null;
					// 上一个满足条件的需求日期
					Date beforeTranStartDate = null;
					// 累计使用数量
					BigDecimal sumUsedQty = BigDecimal.ZERO;
					// 组料没有匹配到组关键日期，或参考料没有匹配到参考关键日期，直接跳过
					if ((loop == 2 && groupNoKeyDate == null)
							|| ((loop == 3 || loop == 4) && refNoKeyDate == null)) {
						// Passes 2 to 4 need a key date to cap the demand dates. Without one the
						// supply row gets no matching and no quantity update in that pass.
						continue;
					}
					DynamicObject lastentry = null;
					// Walks demands in date order, subtracting each quantity from the remaining
					// supply until it is used up. Example, non-"A" type: supply 10, demands 4 and
					// 6 leave 6 and then 0, so the time point becomes the second demand's date
					// plus one second.
					for (int j = 0; j < reqSize; j++) {
						dataAmount++;
						JSONObject reqObject = requireArray.getJSONObject(j);
						Date reqDate = reqObject.getDate("billdate");
						BigDecimal reqQty = reqObject.getBigDecimal("demandqty");
						// 如果动态顺位，将把所有相同日期的需求数量进行累加
						if (loop == 1 && "A".equals(shiftingtype)) {
							// For the "A" shifting type in pass 1, the first row of a date carries
							// the whole day's total and later rows of that date carry zero. Each
							// date is therefore subtracted once.
							reqQty = getAllRequireQty(requireArray, j);
						}
						// 需求时间大于等于供给时间且需求数量大于等于0
						if (reqDate.compareTo(supplyDate) >= 0 && reqQty.compareTo(BigDecimal.ZERO) >= 0) {
							// 之前没有组号，或者需求时间小于等于组号对应时间
							if (groupNoKeyDate != null && reqDate.compareTo(groupNoKeyDate) > 0) {
								// Demands after the key date are skipped rather than ending the
								// loop. They still count in dataAmount and never get a child row
								// in this pass.
								continue;
							}
							// 之前没有参考号，或者需求时间小于等于参考号对应时间
							if (refNoKeyDate != null && reqDate.compareTo(refNoKeyDate) > 0) {
								continue;
							}
							DynamicObject entry;
							// 判断当前供给行id+需求行id在结果子表是否已经存在
							String entryDyKeyString = PlatformUtils.getUnionString(supKeyId, reqObject.getLong("billentryid"));
							// A child row is added for every demand that qualifies, even after the
							// supply is used up. Those rows stay usetype "B" and still show up in
							// the saved entries.
							entry = resultEntryMap.get(entryDyKeyString);
							// 结果子表不存在该供需关系，则新增
							if (entry == null) {
								// 生成或获取供需结果实体,并且根据需求行新增子分录
								entry = addResultEntryData(result, supObject, reqObject, runLog);
								resultEntryMap.put(entryDyKeyString, entry);
							}
							// 剩余数量大于0
							if (syQty.compareTo(BigDecimal.ZERO) > 0) {
								// 更新剩余数量
								syQty = syQty.subtract(reqQty);
								// 剩余数量小于等于0
								if (syQty.compareTo(BigDecimal.ZERO) <= 0) {
									// 剩余数量小于0且动态顺位，并且不存在匹配日期时，取上一个满足日期
									if (syQty.compareTo(BigDecimal.ZERO) < 0 && "A".equals(shiftingtype)) {
										// With no earlier qualifying demand for this supply row,
										// the supply date becomes the fallback date.
										if (beforeTranStartDate == null) {
											beforeTranStartDate = supplyDate;
										}
										// Once the supply goes negative under type "A", the time
										// point goes back to the previous demand date. Example:
										// supply 10, demands 4 on D1 and 8 on D2 leave 6 and then
										// -2, so the time point is D1 plus one second.
										if (newTranStartDate == null && beforeTranStartDate != null) {
											newTranStartDate = beforeTranStartDate;
											// When the previous date equals the current demand
											// date to the second, getLastDate searches the head's
											// child rows for the last earlier date, falling back
											// to the supply date.
											if (sdf.format(newTranStartDate).compareTo(sdf.format(reqDate)) == 0) {
												// 已经判断前一个日期和本次比较一样时，查出上个日期
												newTranStartDate = getLastDate(result, newTranStartDate, supplyDate);
											}
											// 最晚日期加一秒
											newTranStartDate = getActTimeNextSecond(newTranStartDate);
											// Only pass 1 sets oldacttime; later passes keep their
											// results in separate group and reference fields.
											if (loop == 1) {
												result.set("oldacttime", newTranStartDate);
											}
											continue;
										} else {
											newTranStartDate = getActTimeNextSecond(reqDate);
											if (loop == 1) {
												result.set("oldacttime", newTranStartDate);
											}
										}
									} else {
										// 非动态顺位，取当前需求日期
										newTranStartDate = getActTimeNextSecond(reqDate);
										// An exact zero remainder, or any negative remainder
										// outside type "A", puts the time point one second after
										// the demand that used up the supply.
										if (loop == 1) {
											result.set("oldacttime", newTranStartDate);
										}
									}
								} else {
									// 剩余数量大于0，使用类型标记为已使用
									if (loop == 1) {
										// Demands covered in full while supply remains are marked
										// as used in pass 1; getUsedQtyAndUpdateUseType can mark
										// them again later.
										entry.set("usetype", "A");
									}
								}
							}
							// Remembers the last qualifying demand date for the negative-remainder
							// case above; the continue inside that case skips this update.
							beforeTranStartDate = reqDate;
							lastentry = entry;
						}
					}
					if (loop == 1) {
						// Reads the head's current time point, which may come from an earlier
						// supply row of the same group if this row never used up its supply.
						newTranStartDate = result.getDate("oldacttime");
						// A supply of zero or less covers nothing, so its own date becomes the
						// time point.
						if (supplyQty.compareTo(BigDecimal.ZERO) <= 0) {
							// 供给数量不大于0，取供给日期
							newTranStartDate = supplyDate;
							result.set("oldacttime", newTranStartDate);
						}
						// 获取使用数量，并且更新子表得使用类型
						sumUsedQty = getUsedQtyAndUpdateUseType(result, newTranStartDate, loop);
						// Used quantity is the sum of child demand quantities dated strictly
						// before the time point. The one-second offset means the demand that used
						// up the supply is included.
						result.set("useqty", sumUsedQty);
						result.set("afteracttime", newTranStartDate);
						result.set("afteruseqty", sumUsedQty);
					} else if (loop == 2 && groupNoKeyDate != null) {
						//获取匹配组料使用的数量
						sumUsedQty = getUsedQtyAndUpdateUseType(result, groupNoKeyDate, loop);
						// Whichever of passes 2 to 4 runs last decides afteracttime and
						// afteruseqty, though setAfterActTimeValue can still replace them.
						result.set("groupuseqty", sumUsedQty);
						result.set("afteracttime", groupNoKeyDate);
						result.set("afteruseqty", sumUsedQty);
					} else if ((loop == 3 || loop == 4) && refNoKeyDate != null) {
						//获取参考料使用的数量
						sumUsedQty = getUsedQtyAndUpdateUseType(result, refNoKeyDate, loop);
						// Passes 3 and 4 share the reference fields, so pass 4 overwrites the
						// values pass 3 wrote for the same head.
						result.set("refuseqty", sumUsedQty);
						result.set("afteracttime", refNoKeyDate);
						result.set("afteruseqty", sumUsedQty);
					}
				}

			}
		}
		log.info("SRBalanceExecImpl-resultList.size = " + resultList.size());

		// 更新重复数据的日期、数值
		updateRepeatData(resultList);
		// 测试评估处理
		int pgzCount = 0;
		int pgwbCount = 0;
		// 获取当前日期的末尾时间
		Date currentDate = DateUtils.getEndOfDay(new Date());
		// Runs only when the plan program enables estimate status updates. It counts the heads set
		// to "B" in pgzCount and those set to "C" in pgwbCount.
		if (isEstimateStatusUpdate) {
			for (int i = 0; i < resultList.size(); i++) {
				DynamicObject result = resultList.get(i);
				if (isExceptionError(result)) {
					continue;
				}
				// 获取生效时点日期或者定时点日期
				Date actTime = getActTime(result);
				// 判断定点日期是否存在异常
				if (!validateActTime(actTime, result)) {
					// 相同组号改成异常
					updateGroupException(result, resultList);
					continue;
				}
				// Heads whose time point fails validation have already been skipped above, along
				// with any heads that were exceptions beforehand.
				Long ecoTypeId = result.getLong("ecotype");
				// ECO类型为空跳过
				if (PlatformUtils.isNullLong(ecoTypeId)) {
					continue;
				}
				// 单据测试评估状态类型是否为B
				if (isStatusTypeB(ecoTypeId, ecoTypeMap)) {
					// 获取测试评估延长天数
					int extendDay = getEstimatestatusday(ecoTypeId, ecoTypeMap);
					// 将当前时间延长N天
					Date extendDate = PlatformUtils.addDay(currentDate, extendDay);
					// 如果生效时点早于延长后的时间，测试评估状态为C，否则为B
					if (actTime != null && actTime.before(extendDate)) {
						// Example: with an extension of 5 days, a time point earlier than the end
						// of the day 5 days from now gives "C"; a later or missing time point
						// gives "B".
						result.set("estimatestatus", "C");
						pgwbCount++;
					} else {
						result.set("estimatestatus", "B");
						pgzCount++;
					}
				}
			}
		}
		// 清除不需要存储的供需子分录
		if (isClearRquireEntryData()) {
			// Child rows are dropped only from heads that isNotEntryData rejects; the heads
			// themselves are still saved.
			for (int i = 0; i < resultList.size(); i++) {
				DynamicObject result = resultList.get(i);
				if (isNotEntryData(result)) {
					result.getDynamicObjectCollection("entryentity").clear();
				}
			}
		}
		// 开启事务框架
		TXHandle required = TX.required();
		try {
			// 保存供需结果实体数据包
			saveResult(resultList);
		} catch (Exception e) {
			// 回滚事务
			required.markRollback();
			throw e;
		} finally {
			// 结束事务框架
			required.close();
		}

		Map<String, Object> returnMap = new HashMap<>(16);
		// 供应行数量求和 + 需要供需的 需求 数量
		returnMap.put("dataAmount", dataAmount);
		// 存入预测处理结果表中生成的数据数量

		returnMap.put("resultListSize", resultList.size());
		// These counts are returned whether or not the cache update below runs.
		returnMap.put("pgzCount", pgzCount);
		returnMap.put("pgwbCount", pgwbCount);

		// Each count is passed to getAndSetAddCacheValueLock with its own cache key and the
		// configured expiry, under envCacheMap.
		if (isCache) {
			int redisTimeLong = getRedisTimeLong();
			String sr01 = getSRResultCacheString01();
			String sr02 = getSRResultCacheString02();
			String sr03 = getSRResultCacheString03();
			String sr04 = getSRResultCacheString04();
			getAndSetAddCacheValueLock(envCacheMap, sr01, dataAmount, redisTimeLong);
			getAndSetAddCacheValueLock(envCacheMap, sr02, resultList.size(), redisTimeLong);
			getAndSetAddCacheValueLock(envCacheMap, sr03, pgzCount, redisTimeLong);
			getAndSetAddCacheValueLock(envCacheMap, sr04, pgwbCount, redisTimeLong);
		}
		return returnMap;
	}
	

	/**
	 * 从Redis缓存加载供给、需求行数据
	 */
	public Map<String, String> loadRedisCacheData(Set<String> supAndReqKeySet) {
		// A null or empty key set gives an empty map, so the grouping step that follows finds
		// nothing to balance.
		if (supAndReqKeySet == null || supAndReqKeySet.isEmpty()) {
			return new HashMap<>(16);
		}
		Map<String, String> dataMap = new HashMap<>(supAndReqKeySet.size());
		for (String cacheKeyString : supAndReqKeySet) {
			String supplyKeys = getSupplyCacheString(cacheKeyString);
			String requireKeys = getRequireCacheString(cacheKeyString);
			String supplys = getCacheValue(supplyKeys);
			String requires = getCacheValue(requireKeys);
			// Supply and demand values are stored under their derived keys, which
			// initGroupByEcoBomEntry derives again to read them back.
			dataMap.put(supplyKeys, supplys);
			dataMap.put(requireKeys, requires);
		}
		return dataMap;
	}
	
	/**
	 * 给供给、需求行数据循环分组，key为ECO物料清单分录Id
	 */
	public void initGroupByEcoBomEntry(Set<String> supAndReqKeySet, Map<String, String> redisMap,
									   Map<Long, JSONArray> supplyMap, Map<Long, JSONArray> requireMap) {
		
		// Each cache key's supply rows are matched only against demand rows cached under that same
		// key.
		for (String cacheKeyString : supAndReqKeySet) {
			// 从Redis缓存获取预测运行供给数据
			String supplys = redisMap.get(getSupplyCacheString(cacheKeyString));
			// 从Redis缓存获取预测运行供给数据为空，则直接跳过
			if (StringUtils.isEmpty(supplys)) {
				// A key without cached supply text contributes nothing, even if demand rows are
				// cached for it.
				continue;
			}
			// 从Redis缓存获取预测运行需求数据
			String requires = redisMap.get(getRequireCacheString(cacheKeyString));
			// 预测运行供给数据
			JSONArray supplyArray = JSONObject.parseArray(supplys);
			// 预测运行供给数据为空，则直接跳过
			if (supplyArray == null || supplyArray.isEmpty()) {
				continue;
			}
			// 预测运行需求数据
			JSONArray requireArray = new JSONArray();
			// 预测运行需求数据不为空
			if (!StringUtils.isEmpty(requires)) {
				// Missing demand text leaves an empty array, so supply rows still get grouped and
				// get heads.
				requireArray = JSONObject.parseArray(requires);
			}
			int supSize = supplyArray.size();
			// 预测运行需求数据size
			int reqSize = requireArray.size();
			// 供给行循环匹配需求行
			for (int i = 0; i < supSize; i++) {
				JSONObject supObject = supplyArray.getJSONObject(i);
				// Supply rows from different cache keys that share an ECO BOM entry id end up in
				// one list.
				Long ecoBomEntryId = supObject.getLong("ecobomentryid");
				JSONArray newSupplyArray = supplyMap.get(ecoBomEntryId);
				if (newSupplyArray == null) {
					newSupplyArray = new JSONArray();
				}
				// Exception rows are grouped too, so exec still creates their heads, but they add
				// no demands below.
				newSupplyArray.add(supObject);
				supplyMap.put(ecoBomEntryId, newSupplyArray);
				// 供需行异常，不参与供需平衡
				if (isExceptionError(supObject) || isExceptionRepeat(supObject)) {
					continue;
				}
				JSONArray newRequireArray = requireMap.get(ecoBomEntryId);
				if (newRequireArray == null) {
					newRequireArray = new JSONArray();
				}
				Date supplyDate = supObject.getDate("billdate");
				// Rows already listed for this entry, by identity: two rows may hold equal content.
				Set<Object> listedRequires = Collections.newSetFromMap(new IdentityHashMap<>());
				listedRequires.addAll(newRequireArray);
				// Keeps demands dated on or after this supply row and with quantity above zero.
				// Example: supplies on D2 and D5 and demands on D1, D3 and D6 list D3 and D6 once;
				// D1 is never listed.
				for (int j = 0; j < reqSize; j++) {
					JSONObject reqObject = requireArray.getJSONObject(j);
					Date reqDate = reqObject.getDate("billdate");
					BigDecimal reqQty = reqObject.getBigDecimal("demandqty");
					// 需求时间大于等于供给时间且需求数量大于0
					if (reqDate.compareTo(supplyDate) >= 0 && reqQty.compareTo(BigDecimal.ZERO) > 0
							&& listedRequires.add(reqObject)) {
						// Zero-quantity demands never reach exec, so the zero values there come
						// only from getAllRequireQty.
						newRequireArray.add(reqObject);
					}
				}
				// Demands from different cache keys are different parsed objects, so the identity
				// set keeps both even when their content is equal.
				requireMap.put(ecoBomEntryId, newRequireArray);
			}
		}
	}
	
	/**
	 * 汇总与当前需求行同日期的需求数量，仅该日期第一次出现的行返回汇总值，其余返回0
	 */
	public BigDecimal getAllRequireQty(JSONArray requireArray, int currentSeq) {

		// Example: rows [D1:3, D1:5, D2:4] give 8 for index 0, 0 for index 1 and 4 for index 2.
		int reqSize = requireArray.size();
		// 新的需要供应数量
		BigDecimal allQty = BigDecimal.ZERO;
		// 获取默认日期
		Date reqDate = requireArray.getJSONObject(currentSeq).getDate("billdate");
		// The current row always matches its own date, so minRow is never above currentSeq.
		int minRow = -1;
		// 获取相同日期的需要供应数量
		for (int j = 0; j < reqSize; j++) {
			JSONObject reqObject = requireArray.getJSONObject(j);
			Date reqDate2 = reqObject.getDate("billdate");
			// Dates must be equal to the millisecond to be summed together.
			if (reqDate.compareTo(reqDate2) == 0) {
				if (minRow == -1) {
					minRow = j;
				}
				BigDecimal reqQty = reqObject.getBigDecimal("demandqty");
				allQty = allQty.add(reqQty);
			}
		}
		// 是否是第一个出现该日期
		if (minRow < currentSeq) {
			// Only the first row of a date returns the total.
			return BigDecimal.ZERO;
		}
		return allQty;
	}

	/**
	 * 获取组关键、参考关键物料的编码（特征类编码或物料编码）
	 */
	private String getKeyNumbers(DynamicObject result, Map<String, DynamicObject> cacheValueMap) {
		// A non-zero feature type takes precedence over the material, matching getRealMaterialId's
		// choice.
		Long featureType = result.getLong("featuretype");
		// 物料ID
		Long materialId = result.getLong("material");
		String resultStr = "";
		// The formatted text comes from localized resources, and the number is taken from the
		// loaded feature type or material.
		if (featureType != null && !featureType.equals(0L)) {
			DynamicObject featuretype = getFeatureTypeById(featureType, cacheValueMap);
			resultStr = String.format(
					ResManager.loadKDString("特征类编码：%1$s", "SRBalanceExecImpl_1", "mmc-pdm-business",
							new Object[0]),
					featuretype.getString("number"));
		} else {
			DynamicObject material = getMaterialById(materialId, cacheValueMap);
			resultStr = String.format(
					ResManager.loadKDString("物料编码：%1$s", "SRBalanceExecImpl_0", "mmc-pdm-business",
							new Object[0]),
					material.getString("number"));
		}
		return resultStr;
	}

	/**
	 * 从Cache中加载物料
	 */
	private DynamicObject getMaterialById(Long mid, Map<String, DynamicObject> cacheValueMap) {
		// The "materialid" and "featuretypeid_" prefixes keep materials and feature types with
		// equal ids apart in the shared map.
		String keyString = "materialid" + String.valueOf(mid);
		DynamicObject material = cacheValueMap.get(keyString);
		if (material == null) {
			material = BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_material", "id,number");
			cacheValueMap.put(keyString, material);
		}
		return material;
	}

	/**
	 * 从Cache中加载特征类型
	 */
	private DynamicObject getFeatureTypeById(Long fid, Map<String, DynamicObject> cacheValueMap) {
		// Loads only id and number, the only field getKeyNumbers reads.
		String keyString = "featuretypeid_" + String.valueOf(fid);
		DynamicObject material = cacheValueMap.get(keyString);
		if (material == null) {
			material = BusinessDataServiceHelper.loadSingleFromCache(fid, "mpdm_featuretype", "id,number");
			cacheValueMap.put(keyString, material);
		}
		return material;
	}

	/**
	 * 新增供给行、新增数据集
	 */
	public DynamicObject addResultHeadData(List<DynamicObject> resultList, JSONObject supObject, DynamicObject runLog,
			DynamicObject planProgram) {

		// 结果主表类型
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pdm_ecoestimate_result");
		// 组织
		result.set("org", runLog.getDynamicObject("createorg"));
		// 日志单据编号
		result.set("billno", runLog.getString("number"));
		// 单据状态
		result.set("billstatus", "A");
		// 预测方案
		result.set("planprogram", planProgram);
		// 物料
		result.set("material", supObject.getLong("material"));
		// 特征类
		result.set("featuretype", supObject.getLong("featuretype"));
		// 基本单位
		result.set("baseunit", supObject.getLong("baseunit"));
		// 物料属性
		result.set("materialattr", supObject.getString("materialattr"));
		// 供给组织
		result.set("supplyorg", supObject.getLong("supplyorgunit"));
		// 供给单据类型
		result.set("supplybilltype", supObject.getLong("billtype"));
		// 供给基本单位数量
		result.set("supplyqty", supObject.getBigDecimal("qty"));
		// 供给日期
		result.set("supplydate", supObject.getDate("billdate"));
		// 供给单据id
		result.set("supplybillid", supObject.getLong("billid"));
		// 供给单据编号
		result.set("supplybillno", supObject.getString("billnumber"));
		// 供给分录id
		result.set("supplyentryid", supObject.getLong("billentryid"));
		// ECO物料清单分录id
		result.set("ecobomentryid", supObject.getLong("ecobomentryid"));
		// ECO物料清单id
		result.set("ecobomid", supObject.getLong("ecobomid"));
		// 供给行号
		result.set("supplyseq", supObject.getInteger("billentryseq"));
		// 供给辅助属性
		result.set("supplyauxproperty", supObject.getLong("materialflexprops"));
		// BOM版本
		result.set("version", supObject.getLong("bomreversion"));
		// ECO类型
		result.set("ecotype", supObject.getLong("ecotypeid"));
		// BOM编号
		result.set("bomnumber", supObject.getString("bomnumber"));
		// 物料清单id
		result.set("bomid", supObject.getLong("bomid"));
		// 物料清单分录id
		result.set("bomentryid", supObject.getLong("bomentryid"));
		// 分录类型
		result.set("entrymode", supObject.getString("entrymode"));

		// 组关键物料编码
		result.set("groupkeynumbers", "");

		// 参考关键物料编码
		result.set("refkeynumbers", "");

		// 组号
		result.set("entrygroupno", supObject.getString("entrygroupno"));

		// 供给分录参考号
		result.set("entryrefno", supObject.getString("entryrefno"));

		// 旧测试评估状态
		result.set("oldestimatestatus", supObject.getString("estimatestatus"));

		// 使用数量
		result.set("useqty", BigDecimal.ZERO);
		// 组关键使用数量
		result.set("groupuseqty", BigDecimal.ZERO);
		// 参考关键使用数量
		result.set("refuseqty", BigDecimal.ZERO);
		// 供给物料异常类型
		result.set("exceptiontype", supObject.getString("exceptiontype"));
		// 异常信息
		result.set("exceptioninfo", supObject.getString("exceptioninfo"));
		// 所属日志
		result.set("ecocallog", runLog);
		// 生效日期
		result.set("entryvaliddate", supObject.getDate("entryvaliddate"));
		// 失效日期
		result.set("entryinvaliddate", supObject.getDate("entryinvaliddate"));
		// 初次时点日期
		result.set("initacttime", supObject.getDate("initacttime"));
		// 能否测试评估处理
		result.set("iscanestimate", supObject.getBoolean("iscanestimate"));
		// 是否连续点类型
		result.set("continuouspoint", supObject.getString("continuouspoint"));
		// 是否存在参考关键物料
		result.set("refkey", supObject.getBoolean("refkey"));
		// 是否存在供给组关键物料
		result.set("groupnokey", supObject.getBoolean("groupkey"));
		// ECO供需单创建人
		result.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
		// Starts every head at status "A"; only the estimate step in exec sets "B" or "C".
		result.set("estimatestatus", "A");
		// 来源数据
		result.set("srcdatasource", supObject.getLong("srcdatasource"));
		// 获取方式，为空时默认A
		result.set("getdatatype",StringUtils.isEmpty(supObject.getString("getdatatype")) ? "A" : supObject.getString("getdatatype"));
		// Appending here is what puts the head into saving and post-processing. runLog must not be
		// null, because its fields are read directly above.
		resultList.add(result);
		return result;
	}

	/**
	 * 根据需求行新增供需子分录
	 */
	public DynamicObject addResultEntryData(DynamicObject head, JSONObject supObject, JSONObject reqObject,
			DynamicObject runLog) {

		// 供需子分录
		DynamicObjectCollection coll = head.getDynamicObjectCollection("entryentity");
		// 新增一行数据
		DynamicObject entry = coll.addNew();

		// 需求单据编号
		entry.set("requirebillno", reqObject.getString("billnumber"));
		// 需求单据id
		entry.set("requirebillid", reqObject.getLong("billid"));
		// 需求分录id
		entry.set("requirebillentryid", reqObject.getLong("billentryid"));
		// 需求分录序号
		entry.set("requirebillentryseq", reqObject.getInteger("billentryseq"));
		// 需求数量
		entry.set("requireqty", reqObject.getBigDecimal("demandqty"));
		// 需求日期
		entry.set("requiredate", reqObject.getDate("billdate"));
		// 需求单据类型
		entry.set("requirebilltype", reqObject.getLong("billtype"));
		// 需求单据类型名称
		entry.set("requirebilltypename", getBillTypeName(reqObject.getLong("billtype")));
		// 需求物料id
		entry.set("requirematerial", reqObject.getLong("material"));
		// 需求物料基本单位
		entry.set("requirebaseunit", reqObject.getLong("baseunit"));
		// 是否需求关键
		entry.set("requirekey", Boolean.FALSE);
		// 是否需求组号关键
		entry.set("requiregroupkey", Boolean.FALSE);
		// 是否需求参考关键
		entry.set("requirerefkey", Boolean.FALSE);
		// 测试评估点生效标识
		entry.set("afterestimatekey", Boolean.FALSE);
		// 使用类型
		entry.set("usetype", "B");
		// 供需排序号生成
		entry.set("sortseq", coll.size());
		// sortseq is the row count after adding, so it numbers child rows from 1 in creation
		// order. All key flags start false and usetype starts "B" until matching marks it.
		return entry;
	}

	/**
	 * 更新物料多重值文本
	 */
	@Override
	public void genMulMaterialValue(Long materialId, DynamicObject head) {
		// Adds the material to the head's multi-value list only if no existing row already refers
		// to that id.
		DynamicObjectCollection dyColl = head.getDynamicObjectCollection("mulmaterial");
		// A new collection used when none exists is attached to the head by the final set call.
		if (dyColl == null) {
			dyColl = new DynamicObjectCollection();
		}
		for (int i = 0; i < dyColl.size(); i++) {
			DynamicObject dy = dyColl.get(i);
			// Each existing row is assumed to hold a material object with a Long key.
			Long existsMaterialId = (Long) dy.getDynamicObject("fbasedataid").getPkValue();
			// 物料id已存在
			if (existsMaterialId.equals(materialId)) {
				return;
			}
		}
		DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
		DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
		DynamicObject payBizActDy = BusinessDataServiceHelper.newDynamicObject("bd_material");
		// The material object carries only its id, which is all the multi-value row needs as a
		// reference.
		payBizActDy.set("id", materialId);
		mulBasedataDy.set("fbasedataid", payBizActDy);
		dyColl.add(mulBasedataDy);
		// Setting the field again attaches the collection when it was newly created.
		head.set("mulmaterial", dyColl);
	}
	
	/**
	 * 根据循环次数获取匹配到的关键物料日期：loop为4时优先参考关键日期，loop大于等于3时其次组关键日期，最后取定时点日期
	 */
	public Date getKeyDate(DynamicObject result, int loop) {
		// Example: pass 3 on a head with a group date returns that date, and pass 3 without one
		// returns oldacttime.
		Date refNoKeyDate = null;
		// 优先取参考号关键日期
		if (loop == 4) {
			refNoKeyDate = result.getDate("refacttime");
		}

		// Passes 1 and 2 skip both key dates and go straight to oldacttime.
		if (refNoKeyDate == null && loop >= 3) {
			refNoKeyDate = result.getDate("groupacttime");
		}

		if (refNoKeyDate == null) {
			refNoKeyDate = result.getDate("oldacttime");
		}
		return refNoKeyDate;
	}
	
	/**
	 * 判断定点时间 是否在物料的生效日期和失效日期之间
	 */
	public boolean validateActTime(Date actTime, DynamicObject result) {
		// 定时点时间为空直接返回
		if (actTime == null) {
			// Time points that are missing, equal to the initial time point, or on a row without
			// both valid and invalid dates pass without the external check.
			return true;
		}
		if (actTime.equals(result.getDate("initacttime"))) {
			return true;
		}
		Date validDate = result.getDate("entryvaliddate");
		Date inValidDate = result.getDate("entryinvaliddate");
		if (validDate == null || inValidDate == null) {
			return true;
		}
		Long mftBomEntryId = result.getLong("bomentryid");
		// Builds the check request with type "C", a zero id in the fifth slot and the feature type
		// or material id from getRealMaterialId.
		ActTimeBean bean = new ActTimeBean(actTime, validDate, inValidDate, mftBomEntryId, 0L,
				result.getLong("supplybillid"), result.getString("supplybillno"), result.getString("entrymode"),
				"C", getRealMaterialId(result));
		// An empty error text means the time point passed.
		String errorInfo = ActTimeValidataBusiness.getInstance().checkValidData(bean);
		if (StringUtils.isEmpty(errorInfo)) {
			return true;
		}
		// A failure marks the head itself as an exception with the returned message; exec then
		// spreads it to related heads.
		result.set("exceptiontype", "C");
		result.set("exceptioninfo", errorInfo);
		return false;
	}
	
	/**
	 * 存在特征类时取特征类id，否则取物料id
	 */
	public Long getRealMaterialId(DynamicObject result) {
		Long featureType = result.getLong("featuretype");
		Long materialId = result.getLong("material");
		// Example: featuretype 0 or null gives the material id, provided isNullLong treats both as
		// empty.
		return PlatformUtils.isNullLong(featureType) ? materialId : featureType;
	}
	
	/**
	 * 如日期是会出现异常的，直接更新相同组号或者参考号的供给行成异常行数据
	 */
	public void updateGroupException(DynamicObject errorResult, List<DynamicObject> resultList) {
		// Copies the failing head's exception onto other heads that share its group or its
		// reference number.
		String groupNo = errorResult.getString("entrygroupno");
		String refNo = errorResult.getString("entryrefno");
		Long ecoBomId = errorResult.getLong("ecobomid");
		// With neither a group nor a reference number there are no related heads.
		if (PlatformUtils.isNullString(groupNo) && PlatformUtils.isNullString(refNo)) {
			return;
		}
		// The group match here combines the ECO BOM id with the group number, unlike the
		// supply-entry key used in exec.
		String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
		// 结果主表
		for (int i = 0; i < resultList.size(); i++) {
			DynamicObject result = resultList.get(i);
			if (isExceptionError(result)) {
				continue;
			}
			String groupNo2 = result.getString("entrygroupno");
			String refNo2 = result.getString("entryrefno");
			Long ecoBomId2 = result.getLong("ecobomid");
			// Heads already marked as errors keep their own exception text; the rest take the
			// copied type and message.
			if (!PlatformUtils.isNullString(groupNo2) && !PlatformUtils.isNullString(groupNo)
					&& groupKeyString.equals(PlatformUtils.getUnionString(ecoBomId2, groupNo2))) {
				result.set("exceptioninfo", errorResult.get("exceptioninfo"));
				result.set("exceptiontype", errorResult.get("exceptiontype"));
			}

			// The reference match uses the number alone, so it can link heads from different ECO
			// BOMs.
			if (!PlatformUtils.isNullString(refNo2) && !PlatformUtils.isNullString(refNo) && refNo2.equals(refNo)) {
				result.set("exceptioninfo", errorResult.get("exceptioninfo"));
				result.set("exceptiontype", errorResult.get("exceptiontype"));
			}
		}
	}
	
	/**
	 * 获取使用数量，并且更新子表得使用类型
	 * loop等于1时按照时间生效点和生效日期匹配，loop等于2更新组关键数量，loop等于3、4更新参考关键数量，loop等于5更新最终测试评估生效点
	 */
	public BigDecimal getUsedQtyAndUpdateUseType(DynamicObject result, Date maxRequireDate, int loop) {
		// Without a date, passes 1 and 5 return the quantity already marked "A", and passes 2 to 4
		// return zero.
		if (maxRequireDate == null) {
			// 获取使用类型为A的数量
			if (loop == 1 || loop == 5) {
				return getUseTypeQty(result);
			} else {
				return BigDecimal.ZERO;
			}
		}
		// Heads without child rows use nothing.
		DynamicObjectCollection coll = result.getDynamicObjectCollection("entryentity");
		if (coll == null || coll.isEmpty()) {
			return BigDecimal.ZERO;
		}
		int size = coll.size();
		// 累计使用数量
		BigDecimal sumUsedQty = BigDecimal.ZERO;
		// 第一个满足老的定时点日期行号
		int keyRow1 = -1;
		// 第一个满足定组最小日期的时间
		int keyRow2 = -1;

		// 第一个满足定参考关键的时间
		int keyRow3 = -1;

		// 最终测试评估生效点的时间
		int keyRow5 = -1;
		// 供给数量
		BigDecimal supplyQty = result.getBigDecimal("supplyqty");
		// Set once any child row falls before the date; a key row is recorded only after that.
		boolean existsUseTypeA = false;
		// 需求行循环比较
		for (int j = 0; j < size; j++) {
			DynamicObject entry = coll.get(j);
			Date requireDate = entry.getDate("requiredate");
			BigDecimal requireQty = entry.getBigDecimal("requireqty");
			// Pass 5 clears the final marker on every row before choosing it again.
			if (loop == 5) {
				entry.set("afterestimatekey", Boolean.FALSE);
			}
			// 小于最近满足时间
			if (requireDate.compareTo(maxRequireDate) < 0) {
				sumUsedQty = sumUsedQty.add(requireQty);
				// 生效时点比较
				if (loop == 1 || loop == 5) {
					entry.set("usetype", "A");
				}
				existsUseTypeA = true;
			} else {
				// 生效时点比较
				if (loop == 1 || loop == 5) {
					entry.set("usetype", "B");
				}
				// The key row is the one just before the first row on or after the date. Example:
				// rows on D1, D2 and D3 with date D3 mark the D2 row, and the sum covers D1 and
				// D2.
				if (existsUseTypeA) {
					if (loop == 1 && keyRow1 == -1) {
						keyRow1 = j - 1;
					} else if (loop == 2 && keyRow2 == -1) {
						keyRow2 = j - 1;
					} else if ((loop == 3 || loop == 4) && keyRow3 == -1) {
						keyRow3 = j - 1;
					} else if (loop == 5 && keyRow5 == -1) {
						keyRow5 = j - 1;
					}
				}
			}
		}
		// In pass 5, when every row falls before the date, the last row becomes the marker.
		if (existsUseTypeA && loop == 5 && keyRow5 == -1) {
			keyRow5 = size - 1;
		}
		// Each pass sets its own flag to true and only pass 5 resets its flag, so a flag set in an
		// earlier pass or supply row stays true.
		if (keyRow1 >= 0) {
			coll.get(keyRow1).set("requirekey", Boolean.TRUE);
		}
		if (keyRow2 >= 0) {
			coll.get(keyRow2).set("requiregroupkey", Boolean.TRUE);
		}
		if (keyRow3 >= 0) {
			coll.get(keyRow3).set("requirerefkey", Boolean.TRUE);
		}
		if (keyRow5 >= 0) {
			coll.get(keyRow5).set("afterestimatekey", Boolean.TRUE);
		}
		return sumUsedQty;
	}

	/**
	 * 获取使用类型为A的数量
	 */
	public BigDecimal getUseTypeQty(DynamicObject result) {
		// Reads the marks set by earlier matching, not the dates, so its result depends on the
		// order of earlier calls.
		DynamicObjectCollection coll = result.getDynamicObjectCollection("entryentity");
		if (coll == null || coll.isEmpty()) {
			return BigDecimal.ZERO;
		}
		int size = coll.size();
		// 累计使用数量
		BigDecimal sumUsedQty = BigDecimal.ZERO;
		for (int j = 0; j < size; j++) {
			DynamicObject entry = coll.get(j);
			if ("A".equals(entry.getString("usetype"))) {
				BigDecimal requireQty = entry.getBigDecimal("requireqty");
				sumUsedQty = sumUsedQty.add(requireQty);
			}
		}
		return sumUsedQty;
	}
	
	/**
	 * 找到早于指定日期的最后一个需求日期，没有则返回firstDate
	 */
	public Date getLastDate(DynamicObject result, Date maxRequireDate, Date firstDate) {

		// An empty collection gives null here, not firstDate.
		DynamicObjectCollection coll = result.getDynamicObjectCollection("entryentity");
		if (coll == null || coll.isEmpty()) {
			return null;
		}
		int size = coll.size();
		// 满足最近的日期
		Date lastDate = null;
		// 需求行循环比较
		for (int j = 0; j < size; j++) {
			DynamicObject entry = coll.get(j);
			Date requireDate = entry.getDate("requiredate");
			// Scanning stops at the first row on or after the date, so the result depends on the
			// rows having been added in date order.
			if (requireDate.compareTo(maxRequireDate) >= 0) {
				break;
			} else {
				lastDate = requireDate;
			}
		}
		// Falls back to the given date when no earlier child row exists.
		if (lastDate == null) {
			lastDate = firstDate;
		}
		return lastDate;
	}
	
	/**
	 * 	获取供给组织+物料（特征类）+版本+辅助属性+供给数量+供给日期作为判断是否重复的键值
	 */
	public String getRepeatKeys(DynamicObject result) {
		// Example key: org 1, material 2, version 3, property 4, qty 10 and a date give
		// "1_2_3_4_10_yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append(result.getLong("supplyorg"));
		sb.append("_");
		sb.append(getRealMaterialId(result));
		sb.append("_");
		sb.append(result.getLong("version"));
		sb.append("_");
		sb.append(result.getLong("supplyauxproperty"));
		sb.append("_");
		// BigDecimal text keeps its scale, so 10 and 10.00 produce different keys.
		sb.append(result.getBigDecimal("supplyqty"));
		sb.append("_");
		sb.append(sdf.format(result.getDate("supplydate")));
		return sb.toString();
	}
	
	/**
	 * 判断是测试评估状态类型为B的ECO类型
	 */
	public boolean isStatusTypeB(Long ecoId, Map<Long, DynamicObject> dyMap) {
		if (dyMap == null) {
			dyMap = new HashMap<>(16);
		}
		// Loads the ECO type once per id into the given map, so later calls with the same map
		// reuse it.
		DynamicObject dy = dyMap.get(ecoId);
		if (dy == null) {
			dy = BusinessDataServiceHelper.loadSingleFromCache(ecoId, "pdm_ecotype");
			dyMap.put(ecoId, dy);
		}
		// The ECO type must load, because its field is read without a null check.
		return "B".equals(dy.getString("statustype"));
	}
	
	/**
	 * 测试评估状态类型为B的ECO类型，获取测试评估延长天数
	 */
	public int getEstimatestatusday(Long ecoId, Map<Long, DynamicObject> dyMap) {
		if (dyMap == null) {
			dyMap = new HashMap<>(16);
		}
		DynamicObject dy = dyMap.get(ecoId);
		if (dy == null) {
			dy = BusinessDataServiceHelper.loadSingleFromCache(ecoId, "pdm_ecotype");
			dyMap.put(ecoId, dy);
		}
		// The day count is added to the end of the current day by the estimate step in exec.
		return dy.getInt("estimatestatusday");
	}
	
	/**
	 * 将时点延后一秒
	 */
	public Date getActTimeNextSecond(Date actTime) {
		// The one-second offset makes the demand on the matched date count as used under the
		// strict before comparison in getUsedQtyAndUpdateUseType.
		return PlatformUtils.addSecond(actTime, 1);
	}
	
	/**
	 * 获取生效时点日期或者定时点日期
	 */
	public Date getActTime(DynamicObject result) {
		// The time point after key matching wins, and the initial time point is used only when
		// none was set.
		return result.getDate("afteracttime") == null ? result.getDate("initacttime") : result.getDate("afteracttime");
	}
	
	/**
	 * 设置最终供给数量和生效时点
	 */
	private void setAfterActTimeValue(DynamicObject result) {
		// A head with a group or reference number whose key date was never found falls back to the
		// initial time point.
		String groupNo = result.getString("entrygroupno");
		// 组号有值，而组关键日期为空，填上初始时点
		if (!PlatformUtils.isNullString(groupNo) && result.getDate("groupacttime") == null) {
			result.set("afteracttime", result.get("initacttime"));
			result.set("afteruseqty", BigDecimal.ZERO);
		}

		String refNo = result.getString("entryrefno");
		// 参考号有值，而参考号关键日期为空，填上初始时点
		if (!PlatformUtils.isNullString(refNo) && result.getDate("refacttime") == null) {
			result.set("afteracttime", result.get("initacttime"));
			result.set("afteruseqty", BigDecimal.ZERO);
		}

		// Any head still without a time point takes the initial one as well.
		Date afterActtime = result.getDate("afteracttime");
		if (afterActtime == null) {
			afterActtime = result.getDate("initacttime");
			result.set("afteruseqty", BigDecimal.ZERO);
			result.set("afteracttime", afterActtime);
		}

		// 获取使用数量，并且更新子表得使用类型
		BigDecimal sumUsedQty = getUsedQtyAndUpdateUseType(result, afterActtime, 5);
		result.set("afteruseqty", sumUsedQty);
	}

	/**
	 * 更新重复数据的日期、数值，从不重复的数据中查数据更新
	 */
	public void updateRepeatData(List<DynamicObject> resultList) {

		// 结果主表总数量
		int size = resultList.size();
		// Keyed by getRepeatKeys; a later normal head with the same key replaces the earlier one.
		Map<String, DynamicObject> normalDataMap = new HashMap<>(size);
		for (int i = 0; i < size; i++) {
			DynamicObject result = resultList.get(i);
			if (isExceptionError(result)) {
				continue;
			}
			// Must run before the copy loop so that normal heads hold their final values when
			// repeat heads read them.
			setAfterActTimeValue(result);

			if (isExceptionNormal(result)) {
				// 去获取字段重复的key
				String repeatKeys = getRepeatKeys(result);
				normalDataMap.put(repeatKeys, result);
			}
		}
		//如果存在标记为正常的数据，从这些数据中取时间和数量更新重复数据
		for (int i = 0; i < size; i++) {
			// A repeat head without a normal head under the same key keeps its own values.
			DynamicObject result = resultList.get(i);
			if (isExceptionRepeat(result)) {
				// 去获取字段重复的key
				String repeatKeys = getRepeatKeys(result);
				DynamicObject normalResult = normalDataMap.get(repeatKeys);
				// Copies the eight time and quantity fields so repeat heads report the same
				// results as their matching normal head.
				if (normalResult != null) {
					result.set("oldacttime", normalResult.get("oldacttime"));
					result.set("useqty", normalResult.get("useqty"));

					result.set("groupacttime", normalResult.get("groupacttime"));
					result.set("groupuseqty", normalResult.get("groupuseqty"));
					result.set("refacttime", normalResult.get("refacttime"));
					result.set("refuseqty", normalResult.get("refuseqty"));
					result.set("afteracttime", normalResult.get("afteracttime"));
					result.set("afteruseqty", normalResult.get("afteruseqty"));
				}
			}
		}
	}
	
	/**
	 * 判断不存入供需子表数据
	 */
	public boolean isNotEntryData(DynamicObject result) {
		// 不处理异常数据
		if (isExceptionError(result)) {
			// Returning true drops the child rows of error heads whenever clearing is enabled.
			return true;
		}
		// 满足组或者参考关键的要求，记录供需子表数据
		if (result.getBoolean("refkey") || result.getBoolean("groupnokey")) {
			// Group-key and reference-key heads always keep their child rows.
			return false;
		}
		// 如果满足测试评估处理的要求，记录供需子表数据
		if ("C".equals(result.getString("estimatestatus"))) {
			// Heads that reached estimate status "C" keep their child rows; all other heads lose
			// them.
			return false;
		}
		return true;
	}
}
