/*
 * Reads supply history rows from the data sources configured on the plan program and turns each
 * row into one JSON record per material. A row with a feature type expands to every material of
 * the matching configuration schemes. Records are grouped under a cache key built from configured
 * key fields, and the exception checks then mark records in place as errors (type C) or duplicates
 * (type B). They also spread errors across records that share a group number or a reference
 * number. doWork drives the run in order: fetchDataBySetId, the row loop, exceptionDeal, then
 * getNormalMaterialIdSet, and finally writes the results to cache. The marking helpers share state
 * only through each record's exceptiontype, exceptioninfo and exceptionkeyset fields.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 读取物料供应历史数据组（从来源配置方案）
 * 
 */
public class EcoEstimateGetSupplyData extends EcoEstimateBaseStep {

	/** The Constant log. */
	private static final Log log = LogFactory.getLog(EcoEstimateGetSupplyData.class);

	/** The Constant NULLREFNOVALUE. */
	private static final String NULLREFNOVALUE = "nullvalue";

	/** The Constant APPNUM. */
	private static final String APPNUM = "mmc-pdm-business";

	/**
	 * 从“待取数组”中读取供应历史数据组
	 *
	 * @param env the env
	 * @param stepIdx the step idx
	 * @return the string
	 */
	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		// Base step setup runs before any data is read; the try below covers everything after it.
		super.doWork(env, stepIdx);
		// On any exception the error is logged and clearCacheValue(env) runs before the exception
		// is rethrown, so a failed run does not return normally.
		try {
			// Counts source rows that yielded at least one material, not JSON records; a feature
			// row expanding to three materials adds one.
			int dataAmount = 0;
			DynamicObject planProgram = getPlanProgram();
			// Null only when no source entry is flagged entryisscmrpoperat; the method then
			// returns the localized "no supply data" message instead of the count summary.
			DataSet dataSet = fetchDataBySetId(planProgram);
			if (dataSet == null)
				return ResManager.loadKDString("未找到供应数据。", "EcoEstimateGetSupplyData_12", APPNUM,
						new Object[0]);
			// Used only to serialize the earliest supply date for the cache.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// 格式化待评估数据
			dataSet = formatEntryEntity(dataSet);
			// Filled only after exceptionDeal has run, from records that are not flagged as
			// errors.
			Set<Long> materialIdSet = new HashSet<>(128);
			// rsSet gets every cache key that received a record; rs2Set gets only the keys with at
			// least one record that passes the quantity rule below.
			Set<String> rsSet = new HashSet<>(128);
			Set<String> rs2Set = new HashSet<>(128);
			// Maps each cache key to a JSONArray of records; exceptionDeal later edits these same
			// record objects in place.
			JSONObject supObject = new JSONObject();

			RowMeta rowMeta = dataSet.getRowMeta();
			String[] fieldNames = rowMeta.getFieldNames();
			// Fields whose values, together with the material id, form each record's cache key
			// through getRowKeyString.
			String[] keyFieldNames = getSupplyCacheRedisKeyField(planProgram);
			// 读取所有数据
			Date minSupplyDate = null;
			// Keyed by featureType_org, so repeated feature rows for the same type and
			// organization query the schemes only once.
			Map<String, Set<Long>> featureMaterialCacheMap = new HashMap<>(16);
			// True only when the plan program's suppqtyexceptiontype is "B".
			boolean supQtyZeroIsException = chkSupQtyZeroIsException(planProgram);
			Set<Long> allmIdSet = new HashSet<Long>(64);
			Set<Long> allEcoBomEntryIdSet = new HashSet<>(64);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Rows without a bill date are skipped and not counted, so every stored record has
				// a non-null billdate for the minimum-date comparison.
				if (row.getDate("billdate") == null)
					continue;

				// 特征类型
				Long featureType = row.getLong("featuretype");

				// 供应组织
				Long orgId = row.getLong("supplyorgunit");

				// 待评估物料
				Set<Long> materialSet = new HashSet<>(16);
				// A feature type means the materials come from configuration schemes; otherwise
				// the row's own material column is the single entry.
				if (!PlatformUtils.isNullLong(featureType)) {
					materialSet = getFeatureMaterial(featureType, orgId, featureMaterialCacheMap);
				} else {
					materialSet.add(row.getLong("material"));
				}

				// Only the feature branch can give an empty set (no enabled, approved scheme);
				// such rows are logged and skipped without counting.
				if (materialSet.isEmpty()) {
					log.info("---------EcoEstimateGetSupplyData not find material -------------row:"
							+ row.toString());
					continue;
				}

				for (Long materialId : materialSet) {
					// 计算缓存组关联键值
					String cacheKeyString = getRowKeyString(row, keyFieldNames, materialId);

					// One record per row and material; every row field is copied so the later
					// checks can read qty, billdate, entrygroupno, entryrefno and the others.
					JSONObject dataObject = new JSONObject();

					// 复制行的所有字段
					for (int keySize = 0; keySize < fieldNames.length; keySize++) {
						String fieldName = fieldNames[keySize];
						final Object value = row.get(fieldName);
						dataObject.put(fieldName, value);
					}

					// Every record starts as type A with empty info and no key set; exceptionDeal
					// may later change the type to C (error) or B (duplicate).
					dataObject.put("exceptiontype", "A");
					dataObject.put("exceptioninfo", "");
					dataObject.put("exceptionkeyset", null);
					dataObject.put("material", materialId);
					// Stores the group key on the record itself so whoever reads the cached array
					// can tell which key it belongs to.
					dataObject.put("supandreqkey", cacheKeyString);

					// 设置缓存数据
					JSONArray list = supObject.getJSONArray(cacheKeyString);
					// Records from different rows or materials that produce the same key share one
					// array; exceptionDeal compares records within an array to find conflicting or
					// repeated transition parts.
					if (list == null)
						list = new JSONArray();
					list.add(dataObject);
					supObject.put(cacheKeyString, list);

					// 缓存当前有关联缓存的键值
					rsSet.add(cacheKeyString);

					// 缓存供应数量符合要求的缓存键值（开启时仅大于0的数量）
					if (supQtyZeroIsException) {
						// With the rule on, a key enters rs2Set only if some record has qty above
						// zero. For example, quantities 0 and 5 qualify the key, while 0 and -1 do
						// not.
						if (dataObject.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
							rs2Set.add(cacheKeyString);
						}
					} else {
						// With the rule off, every key is checked by exceptionDeal.
						rs2Set.add(cacheKeyString);
					}

					// 缓存最小计划日期
					if (minSupplyDate == null) {
						// Keeps the earliest billdate across all records.
						minSupplyDate = dataObject.getDate("billdate");
					} else {
						if (minSupplyDate.after(dataObject.getDate("billdate"))) {
							minSupplyDate = dataObject.getDate("billdate");
						}
					}

					// 缓存分录ID
					allEcoBomEntryIdSet.add(dataObject.getLong("ecobomentryid"));
				}

				// All materials seen, including later errors, are gathered so exceptionDeal can
				// load their numbers for messages.
				allmIdSet.addAll(materialSet);
				dataAmount++;
			}
			// The dataset is closed here, after the loop, once all rows have been read into
			// supObject.
			dataSet.close();

			// One expiry value is used for every cache write below.
			int redisTimeLong = getRedisTimeLong();

			// 数据例外处理
			Map<String, Integer> errorMap = exceptionDeal(rs2Set, rsSet, supObject,
					supQtyZeroIsException, allmIdSet, allEcoBomEntryIdSet);

			// 缓存当前所有关联缓存的物料键值
			materialIdSet = getNormalMaterialIdSet(rsSet, supObject);
			// Written after exceptionDeal so the set omits materials that have no normal record;
			// Set.toString gives a form such as "[101, 102]".
			setCacheValue(env, getMaterialIdCacheString(), materialIdSet.toString(), redisTimeLong);
			setCacheValue(env, getReqSupCacheString(), rsSet.toString(), redisTimeLong);
			// An empty string means no record had a bill date.
			setCacheValue(env, getMinSupplyDateCacheString(),
					minSupplyDate == null ? "" : sdf.format(minSupplyDate), redisTimeLong);

			// 将ECO数据列表放入缓存
			for (String cacheKeyString : rsSet) {
				// 数据
				JSONArray list = supObject.getJSONArray(cacheKeyString);
				// Each key's whole array is cached, including records marked C or B, so readers
				// see the exception details.
				if (list == null || list.isEmpty())
					continue;
				setCacheValue(env, getSupplyCacheString(cacheKeyString), list.toJSONString(),
						redisTimeLong);
			}

			// 日志过程数据
			updateLogCount(stepIdx, dataAmount);
			// exceptionDeal as shown always returns a map; the counts are distinct ecobomentryid
			// values, not record counts.
			int errorCount = (errorMap == null) ? 0 : errorMap.get("errorCount").intValue();
			int repeatCount = (errorMap == null) ? 0 : errorMap.get("repeatCount").intValue();
			// For example, 10 rows, entries 1 and 2 in error and entry 3 deduplicated give counts
			// 10, 2 and 1.
			String resultStr = String
					.format(ResManager.loadKDString("供应“%1$s”条。例外“%2$s”条。重复“%3$s”条。",
							"EcoEstimateGetSupplyData_13", APPNUM, new Object[0]), dataAmount,
							errorCount, repeatCount);

			return resultStr;
		} catch (Exception e) {
			// The original exception is rethrown after logging and cache cleanup, so the caller
			// still sees the failure.
			log.error(e);
			clearCacheValue(env);
			throw e;
		}
	}

	/**
	 * 获取所有可以进行评估的物料ID集合
	 *
	 * @param rsSet the rs set
	 * @param supObject the sup object
	 * @return the normal material id set
	 */
	public Set<Long> getNormalMaterialIdSet(Set<String> rsSet, JSONObject supObject) {
		// A material is included if any one of its records under any key is not flagged; a
		// material that is an error under key K1 but normal under K2 is still included.
		Set<Long> materialIdSet = new HashSet<>(64);
		for (String keyStrig : rsSet) {
			JSONArray supArray = supObject.getJSONArray(keyStrig);
			if (supArray == null || supArray.isEmpty())
				continue;

			int supSize = supArray.size();
			for (int i = 0; i < supSize; i++) {
				JSONObject ecoObject = supArray.getJSONObject(i);
				Long materialId = ecoObject.getLong("material");
				if (isExceptionError(ecoObject)) {
					// 不能评估
					continue;
				} else {
					// 可以评估
					materialIdSet.add(materialId);
				}
			}
		}
		return materialIdSet;
	}

	/**
	 * 获得不存在BOM维护数据的分录信息
	 *
	 * @param ecoBomEntryIdSet the eco bom entry id set
	 * @return the error desc map
	 */
	public Map<Long, String> getNotExistsMftBomEntryMap(Set<Long> ecoBomEntryIdSet) {
		// 返回描述
		Map<Long, String> errorMap = new HashMap<>(16);
		// 获得所有的父子关系
		Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);

		// 获得分录与BOM维护分录的对应关系
		QFilter filter = new QFilter("entryid", "in", allEcoBomEntryIdSet);
		// Keyed by BOM maintenance entry id; if two ECO entries point at the same bomentry, the
		// later query row overwrites the earlier one.
		Map<Long, Long> mftBom2EcoBomMap = new HashMap<>(allEcoBomEntryIdSet.size());
		DynamicObjectCollection ecoBomEntryColl = QueryServiceHelper
				.query("pdm_ecobom_entryf7", "entryid,bomentry", new QFilter[] { filter });
		for (DynamicObject ecoBomEntry : ecoBomEntryColl) {
			mftBom2EcoBomMap.put(ecoBomEntry.getLong("bomentry"), ecoBomEntry.getLong("entryid"));
		}

		// 获得存在BOM维护数据的信息
		Set<Long> errorEcoBomEntryIdSet = new HashSet<>(16);
		// BOM maintenance entry ids referenced by the ECO entries; these are checked against
		// pdm_mftbom below.
		Set<Long> mftBomEntryIdSetA = ecoBomEntryColl.stream().map(p -> p.getLong("bomentry"))
				.collect(Collectors.toSet());
		// With no references there is nothing to check, and the method returns an empty map.
		if (!mftBomEntryIdSetA.isEmpty()) {
			// 查询实际存在的BOM维护分录
			DynamicObjectCollection mftBomEntryColl = QueryServiceHelper.query("pdm_mftbom",
					"entry.id entryid", new QFilter[] { new QFilter("entry.id", "in",
							mftBomEntryIdSetA) });
			// Ids that actually exist in pdm_mftbom; any referenced id not in this set is missing.
			Set<Long> mftBomEntryIdSetB = mftBomEntryColl.stream().map(p -> p.getLong("entryid"))
					.collect(Collectors.toSet());
			for (Long mftBomEntryId : mftBomEntryIdSetA) {
				if (mftBomEntryIdSetB.contains(mftBomEntryId))
					continue;
				// Maps a missing BOM entry back to the ECO entry that referenced it, which is what
				// gets reported.
				Long ecoBomEntryId = mftBom2EcoBomMap.get(mftBomEntryId);
				if (ecoBomEntryId != null) {
					errorEcoBomEntryIdSet.add(ecoBomEntryId);
				}
			}
		}

		// 对例外进行描述
		if (!errorEcoBomEntryIdSet.isEmpty()) {
			// Shared cache for the related-entry lookups in the loop below.
			Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
			Map<Long, String> descMap = getNotMftBomDesc(errorEcoBomEntryIdSet);
			// Loops over the original input ids, not the expanded set. Failing entries use their
			// own description; other entries get the combined descriptions of failing related
			// entries, so their related failures mark them too.
			for (Long ecoBomEntryId : ecoBomEntryIdSet) {
				String desc = descMap.get(ecoBomEntryId);
				if (!errorEcoBomEntryIdSet.contains(ecoBomEntryId)) {
					Set<Long> refEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryId,
							cacheAllRefIdMap);
					desc = getRefDesc(refEntryIdSet, errorEcoBomEntryIdSet, descMap);
				}
				// Only entries with a non-empty description are returned; exceptionDeal treats any
				// entry in the map as an error.
				if (!StringUtils.isEmpty(desc)) {
					errorMap.put(ecoBomEntryId, desc);
				}
			}
		}
		return errorMap;
	}

	/**
	 * 获取相关引用分录的错误数据
	 *
	 * @param refEntryIdSet the ref entry id set
	 * @param errorEcoBomEntryIdSet the error eco bom entry id set
	 * @param descMap the desc map
	 * @return the ref desc
	 */
	public String getRefDesc(Set<Long> refEntryIdSet, Set<Long> errorEcoBomEntryIdSet,
			Map<Long, String> descMap) {
		// Descriptions are concatenated with no separator, in set iteration order; the result is
		// empty when no related entry failed.
		StringBuilder msg = new StringBuilder();
		for (Long id : refEntryIdSet) {
			if (errorEcoBomEntryIdSet.contains(id)) {
				String desc = descMap.get(id);
				if (StringUtils.isEmpty(desc))
					continue;
				msg.append(desc);
			}
		}
		return msg.toString();
	}

	/**
	 * 获得无BOM维护数据的例外描述
	 *
	 * @param ecoBomEntryIdSet the eco bom entry id set
	 * @return the desc map
	 */
	public Map<Long, String> getNotMftBomDesc(Set<Long> ecoBomEntryIdSet) {
		// Builds one localized message per ECO entry id, keyed by entryid.
		Map<Long, String> descMap = new HashMap<>(ecoBomEntryIdSet.size());
		// Cache passed to EcoUtils so entries from the same bill reuse one loaded bill.
		Map<Long, DynamicObject> billNoMap = new HashMap<>(16);
		// 分录
		QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
		// Aliases let the loop read materialnumber and featurenumber directly.
		String sp = "entrymaterial.number materialnumber,entryid,entrymode,featuretype.number featurenumber,ecobomid";
		DynamicObjectCollection ecoBomEntryColl = QueryServiceHelper.query("pdm_ecobom_entryf7", sp,
				new QFilter[] { filter });
		String msg = ResManager.loadKDString(
				"工程变更单%1$s的组件分录中（行标识为“%2$s”），组件编码%3$s对应的BOM维护数据（%4$s）不存在。",
				"EcoEstimateGetSupplyData_18", APPNUM, new Object[0]);
		for (DynamicObject ecoBomEntry : ecoBomEntryColl) {
			// 单据信息
			DynamicObject ecnBill = EcoUtils.getEcoBillDynamicObject(ecoBomEntry.getLong("ecobomid"),
					billNoMap);
			String materialNumber = ecoBomEntry.getString("materialnumber");
			String featurenumber = ecoBomEntry.getString("featurenumber");
			String ecnBillno = ecnBill.getString("billno");
			// p分录
			DynamicObject pentry = EcoUtils.getEcoPEntry(ecnBill,
					ecoBomEntry.getLong("ecobomid"));
			// Empty when the bill has no matching p-entry or that entry has no BOM.
			String bomNumber = pentry != null && pentry.getDynamicObject("pentrybom") != null
					? pentry.getDynamicObject("pentrybom").getString("number")
					: "";
			// Fills the bill number, the entry mode text, the material number (or the feature
			// number when the material is empty) and the BOM number.
			String desc = String.format(msg, ecnBillno,
					getEntryModeMsg(ecoBomEntry.getString("entrymode")),
					StringUtils.isEmpty(materialNumber) ? featurenumber : materialNumber, bomNumber);
			descMap.put(ecoBomEntry.getLong("entryid"), desc);
		}
		return descMap;
	}

	/**
	 * 获取交易标识
	 *
	 * @param entryMode the entry mode
	 * @return the entry mode msg
	 */
	private String getEntryModeMsg(String entryMode) {
		// Maps E, A and B to their texts; every other value, including C and null, gets the "after
		// modification" text.
		return "E".equals(entryMode)
				? ResManager.loadKDString("失效", "EcoEstimateGetSupplyData_19", APPNUM, new Object[0])
				: "A".equals(entryMode)
						? ResManager.loadKDString("新增", "EcoEstimateGetSupplyData_20", APPNUM,
								new Object[0])
						: "B".equals(entryMode)
								? ResManager.loadKDString("修改前", "EcoEstimateGetSupplyData_21",
										APPNUM, new Object[0])
								: ResManager.loadKDString("修改后", "EcoEstimateGetSupplyData_22",
										APPNUM, new Object[0]);
	}

	/**
	 * 异常数据处理
	 *
	 * @param rsSet the rs set
	 * @param rsSetAll the rs set all
	 * @param supObject the sup object
	 * @param supQtyZeroIsException the sup qty zero is exception
	 * @param allmIdSet the allm id set
	 * @param ecoBomEntryIdSet the eco bom entry id set
	 * @return the error and repeat counts
	 */
	public Map<String, Integer> exceptionDeal(Set<String> rsSet, Set<String> rsSetAll,
			JSONObject supObject, boolean supQtyZeroIsException, Set<Long> allmIdSet,
			Set<Long> ecoBomEntryIdSet) {

		// 同组中，关联实施号一致性验证
		Map<String, String> chk1Map = new HashMap<>(16);
		// 相同新件数量/切段日统一性验证
		Map<String, Map<String, Object>> chk2Map = new HashMap<>(16);

		// 重复，相关数据集合（记录成缓存的数据信息，对于有关联的数据同样在此集合中）
		Map<String, JSONObject> repeatDataMap = new HashMap<>(16);

		// 同组有效性验证
		Map<String, EcoExceptionModel> chk3Map = new HashMap<>(16);

		// 例外及重复计数
		Set<Long> errorCountSet = new HashSet<>(16);
		// Distinct entry ids marked as duplicates; errorCountSet holds distinct entry ids marked
		// as errors.
		Set<Long> repeatCountSet = new HashSet<>(16);
		// 同组中，交易标识
		Map<String, Set<String>> chk4Map = new HashMap<>(16);

		// 同一物料及行标识下的关联实施号
		Map<String, String> chk5Map = new HashMap<>(16);

		// errorGroupKeyMap is keyed by billentryid plus group number, errorRefKeyMap by reference
		// number, and errorKeyMap by cache key. Pass 2 turns these into errors on every matching
		// record.
		Map<String, EcoExceptionModel> errorGroupKeyMap = new HashMap<>(16);
		Map<String, EcoExceptionModel> errorRefKeyMap = new HashMap<>(16);
		Map<String, EcoExceptionModel> errorKeyMap = new HashMap<>(16);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 验证例外缓存
		Map<String, Boolean> hasGroupKeyMap = new HashMap<>(16);
		// hasGroupKeyMap and hasRefKeyMap record whether each group or reference has a key record;
		// pass 2 reads both.
		Map<String, Boolean> hasRefKeyMap = new HashMap<>(16);
		// Keyed by cache key plus entry mode; pass 2 flags every record under a key and mode with
		// a reference conflict.
		Map<String, EcoExceptionModel> errorMaterialSMap = new HashMap<>(16);
		String repeatMsgInfo = ResManager.loadKDString("去重处理", "EcoEstimateGetSupplyData_07",
				"mmc-pdm-business", new Object[0]);

		// 获取所有的物料
		Map<Object, DynamicObject> materialMap = getMaterialMap(allmIdSet);

		// 获得不存在BOM信息的分录
		Map<Long, String> notMftBomMap = getNotExistsMftBomEntryMap(ecoBomEntryIdSet);

		// Pass 1 runs only over keys that passed the quantity rule and records single-record
		// problems, conflicts and duplicates.
		for (String keyStrig : rsSet) {
			JSONArray supArray = supObject.getJSONArray(keyStrig);
			if (supArray == null || supArray.isEmpty())
				continue;

			int supSize = supArray.size();
			for (int i = 0; i < supSize; i++) {
				JSONObject ecoObject = supArray.getJSONObject(i);
				Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
				String entryGroupNo = ecoObject.getString("entrygroupno");
				String entryRefNo = ecoObject.getString("entryrefno");
				Long ecoPentryid = ecoObject.getLong("billentryid");
				String entryMode = ecoObject.getString("entrymode");
				BigDecimal supplyQty = ecoObject.getBigDecimal("qty");
				Date tranStartDate = ecoObject.getDate("billdate");
				boolean isRefKey = ecoObject.getBoolean("refkey");
				boolean isGroupKey = ecoObject.getBoolean("groupkey");
				boolean isCanEstimate2 = ecoObject.getBoolean("iscanestimate");
				// True for a record with non-positive qty while the rule is on; such a record
				// still gets its own error but does not flag its whole key and mode.
				boolean isEffectSameKeyString = supQtyZeroIsException
						&& supplyQty.compareTo(BigDecimal.ZERO) <= 0;
				String materialNumber = getMaterialNumber(materialMap, ecoObject);

				// 特殊验证
				// 1.分录对应的BOM维护数据必须存在
				if (notMftBomMap.containsKey(ecoBomEntryId)) {
					// Check 1 (BOM data must exist) marks only this record and does not spread
					// through group or reference maps directly.
					String exceptionInfo = notMftBomMap.get(ecoBomEntryId);
					String exceptionKey = "EcoEstimateGetSupplyData_00";
					EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
							exceptionKey);
					setResultErrorData(ecoObject, exceptionModel);
					errorCountSet.add(ecoBomEntryId);
				}

				// 2.同组中，关联实施号一致性验证
				if (!PlatformUtils.isNullString(entryGroupNo)) {
					// Group keys include the bill entry id, so the same group number in different
					// bill entries forms separate groups.
					String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
					if (!PlatformUtils.isNullString(entryRefNo)) {
						// The first reference number seen for a group wins. For group G with
						// records R1 then R2, the R2 record is marked, and both G and R2 are
						// recorded as failed.
						String refNo = chk1Map.get(groupKeyString);
						if (PlatformUtils.isNullString(refNo)) {
							chk1Map.put(groupKeyString, entryRefNo);
							refNo = entryRefNo;
						}
						if (!PlatformUtils.isNullString(refNo)
								&& !PlatformUtils.isNullString(entryRefNo)
								&& !refNo.equals(entryRefNo)) {
							String exceptionInfo = String.format(
									ResManager.loadKDString(
											"同组物料（%1$s）关联实施号（%2$s、%3$s）不一样，不进行评估。",
											"EcoEstimateGetSupplyData_01", APPNUM, new Object[0]),
									materialNumber, refNo.replace(NULLREFNOVALUE, ""),
									entryRefNo.replace(NULLREFNOVALUE, ""));
							String exceptionKey = "EcoEstimateGetSupplyData_01";
							EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
									exceptionKey);
							setResultErrorData(ecoObject, exceptionModel);
							errorGroupKeyMap.put(groupKeyString, exceptionModel);
							errorRefKeyMap.put(entryRefNo, exceptionModel);
							errorCountSet.add(ecoBomEntryId);
						}
					}

					// 同组中交易标识集合
					Set<String> entryModeSet = chk4Map.get(groupKeyString);
					// Collects entry modes per group; pass 2 rejects groups containing B or C.
					if (entryModeSet == null) {
						entryModeSet = new HashSet<>(16);
					}
					entryModeSet.add(entryMode);
					chk4Map.put(groupKeyString, entryModeSet);

					// 是否包含成组主键
					if (!hasGroupKeyMap.containsKey(groupKeyString)) {
						// Set to false on first sight, so pass 2, which reads the same keys and
						// groups, never unboxes a missing value; it turns true once any member has
						// groupkey set.
						hasGroupKeyMap.put(groupKeyString, false);
					}
					if (isGroupKey) {
						hasGroupKeyMap.put(groupKeyString, true);
					}
				}

				// 是否包含关联主键
				if (!PlatformUtils.isNullString(entryRefNo)) {
					// Same first-sight default for references, read by the unboxing lookup in pass
					// 2.
					if (!hasRefKeyMap.containsKey(entryRefNo)) {
						hasRefKeyMap.put(entryRefNo, false);
					}
					if (isRefKey) {
						hasRefKeyMap.put(entryRefNo, true);
					}
				}

				// 3.相同过渡件的关联实施号要求统一
				if (supSize > 1) {

					// A blank reference becomes "nullvalue" so that blank and set references under
					// one key and mode count as different. For example, blank then R1 compares
					// "nullvalue" with R1 and fails.
					String oldEntryRefNo = entryRefNo;
					if (PlatformUtils.isNullString(entryRefNo)) {
						// 不为空，便于合并判断操作
						entryRefNo = "nullvalue";
					}
					// References are checked per cache key and entry mode, so records with
					// different modes under one key are not compared.
					String materialKeyString = PlatformUtils.getUnionString(keyStrig, entryMode);
					String refNo = chk5Map.get(materialKeyString);
					if (PlatformUtils.isNullString(refNo)) {
						chk5Map.put(materialKeyString, entryRefNo);
						refNo = entryRefNo;
					}
					if (!PlatformUtils.isNullString(refNo) && !PlatformUtils.isNullString(entryRefNo)
							&& !refNo.equals(entryRefNo)) {
						String exceptionInfo = String.format(
								ResManager.loadKDString("同一物料（%1$s）及行标识下，关联变更（%2$s、%3$s）不统一，不进行评估。",
										"EcoEstimateGetSupplyData_04", APPNUM, new Object[0]),
								materialNumber, refNo, entryRefNo);
						String exceptionKey = "EcoEstimateGetSupplyData_04";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel);
						// Only records with positive quantity, or all records when the rule is
						// off, flag the whole key and mode.
						if (!isEffectSameKeyString) {
							errorMaterialSMap.put(materialKeyString, exceptionModel);
						}
						// Both conflicting references, possibly the "nullvalue" marker, are
						// recorded so pass 2 spreads the error to their groups.
						errorRefKeyMap.put(refNo, exceptionModel);
						errorRefKeyMap.put(entryRefNo, exceptionModel);
						if (!PlatformUtils.isNullString(entryGroupNo)) {
							String groupKeyString = PlatformUtils.getUnionString(ecoPentryid,
									entryGroupNo);
							errorGroupKeyMap.put(groupKeyString, exceptionModel);
						}
						errorCountSet.add(ecoBomEntryId);
					}

					// Restores the original reference so check 5 and the maps below never see the
					// "nullvalue" marker.
					entryRefNo = oldEntryRefNo;

				}

				// 4.相同过渡件的供应数量、切断日期要求统一
				if (supSize > 1) {
					// The first record under a key sets the reference qty, billdate and entry id;
					// later records under that key are compared against them.
					Map<String, Object> existsMap = chk2Map.get(keyStrig);
					boolean isfirst = Boolean.FALSE;
					if (existsMap == null) {
						// 不存在且为过渡物料时放入集合中
						existsMap = new HashMap<>(16);
						existsMap.put("qty", supplyQty);
						existsMap.put("billdate", tranStartDate);
						existsMap.put("ecobomentryid", ecoBomEntryId);

						chk2Map.put(keyStrig, existsMap);
						// 首次相关信息放入，用于去重处理
						repeatDataMap.put(keyStrig, ecoObject);

						// 第一次时不进行校验
						isfirst = Boolean.TRUE;
					} else {
						// 未设置值时存入
						BigDecimal sameTranQty = (BigDecimal) existsMap.get("qty");
						if (sameTranQty == null) {
							existsMap.put("qty", supplyQty);
							sameTranQty = supplyQty;
						}
						Date sameTranStartDate = (Date) existsMap.get("billdate");
						if (sameTranStartDate == null) {
							existsMap.put("billdate", tranStartDate);
							sameTranStartDate = tranStartDate;
						}
						// Records for the same ECO entry, such as one row expanded to several
						// materials, are not compared with each other.
						Long ecoBomEntryId2 = Long.parseLong(existsMap.get("ecobomentryid").toString());

						// 不同分录才进行校验
						if (ecoBomEntryId2.equals(ecoBomEntryId)) {
							// nothing
						} else {
							// 供应数量是否不一致
							boolean isTranQtyDiff = isTranQtyDifferent(sameTranQty, supplyQty);
							// 切断日是否不一致
							boolean isTranStartDateDiff = isTranStartDateDifferent(sameTranStartDate,
									tranStartDate, sdf);
							// Different quantities mark this record and, through
							// addTranDiffException, the whole key, its reference and its group.
							if (isTranQtyDiff) {
								String exceptionInfo = String.format(
										ResManager.loadKDString(
												"存在一样的过渡物料（%1$s），待消耗数量不一样（%2$s、%3$s），不进行评估。",
												"EcoEstimateGetSupplyData_05", APPNUM,
												new Object[0]),
										materialNumber, sameTranQty, supplyQty);
								String exceptionKey = "EcoEstimateGetSupplyData_05";
								EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
										exceptionKey);
								// 供应数量不同
								addTranDiffException(exceptionModel, errorKeyMap, ecoObject,
										keyStrig, errorRefKeyMap, errorGroupKeyMap, errorCountSet);
							}
							// Bill dates are compared to the second, using the yyyy-MM-dd HH:mm:ss
							// format.
							if (isTranStartDateDiff) {
								String exceptionInfo = String.format(
										ResManager.loadKDString(
												"存在一样的过渡物料（%1$s），开始过渡时间不一样（%2$s、%3$s），不进行评估。",
												"EcoEstimateGetSupplyData_15", APPNUM,
												new Object[0]),
										materialNumber, sdf.format(sameTranStartDate),
										sdf.format(tranStartDate));
								String exceptionKey = "EcoEstimateGetSupplyData_15";
								EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
										exceptionKey);
								addTranDiffException(exceptionModel, errorKeyMap, ecoObject,
										keyStrig, errorRefKeyMap, errorGroupKeyMap, errorCountSet);
							}
							// Same qty and date from another entry counts as a repeat. A non-key
							// record is marked B itself. A refkey or groupkey record instead marks
							// the previously stored record for the key, then becomes the stored
							// one, so key records stay unmarked.
							if (!isTranQtyDiff && !isTranStartDateDiff && !isfirst) {
								JSONObject repeatData = ecoObject;
								if (ecoObject.getBoolean("refkey") || ecoObject.getBoolean("groupkey")) {
									if (repeatDataMap.get(keyStrig) != null) {
										repeatData = repeatDataMap.get(keyStrig);
									}
									repeatDataMap.put(keyStrig, ecoObject);
								}
								// A record already in error keeps type C and is not recounted as a
								// repeat.
								if (!"C".equals(repeatData.getString("exceptiontype"))) {
									repeatData.put("exceptiontype", "B");
									repeatData.put("exceptioninfo", repeatMsgInfo);
									repeatCountSet.add(repeatData.getLong("ecobomentryid"));
								}
							}
						}
					}
				}

				// 5.有断点数据不转入
				if (!isCanEstimate2) {
					// Check 5: a record with iscanestimate false is marked, and its reference and
					// group are recorded as failed.
					String exceptionInfo = String.format(
							ResManager.loadKDString("同组数据中物料（%1$s）存在连续断点数据，不进行评估。",
									"EcoEstimateGetSupplyData_11", APPNUM, new Object[0]),
							materialNumber);
					String exceptionKey = "EcoEstimateGetSupplyData_11";
					EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
							exceptionKey);
					setResultErrorData(ecoObject, exceptionModel);

					if (!PlatformUtils.isNullString(entryRefNo)) {
						errorRefKeyMap.put(entryRefNo, exceptionModel);
					}

					if (!PlatformUtils.isNullString(entryGroupNo)) {
						String groupKeyString = PlatformUtils.getUnionString(ecoPentryid,
								entryGroupNo);
						errorGroupKeyMap.put(groupKeyString, exceptionModel);
					}
					errorCountSet.add(ecoBomEntryId);
				}

			}
		}

		// 特殊验证
		// 6.同组（成组号、关联实施号）存在例外时整组不转入
		for (String keyStrig : rsSet) {
			// Pass 2 covers the same keys as pass 1 and turns group, reference and key-level
			// failures into errors on the affected records.
			JSONArray supArray = supObject.getJSONArray(keyStrig);
			if (supArray == null || supArray.isEmpty())
				continue;

			int supSize = supArray.size();
			for (int i = 0; i < supSize; i++) {

				JSONObject ecoObject = supArray.getJSONObject(i);
				Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
				String entryGroupNo = ecoObject.getString("entrygroupno");
				Long ecoPentryid = ecoObject.getLong("billentryid");
				String entryRefno = ecoObject.getString("entryrefno");
				String entryMode = ecoObject.getString("entrymode");

				String ecoDesc = getEcoBillDesc(materialMap, ecoObject);
				if (!PlatformUtils.isNullString(entryGroupNo)) {
					String groupkeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);

					// C、更改前、后件不得在同组
					Set<String> entrymodeSet = chk4Map.get(groupkeyString);
					// A group containing a B or C entry mode records an error; each member that
					// reaches the group-error check below after this point is then flagged.
					if (entrymodeSet != null
							&& (entrymodeSet.contains("B") || entrymodeSet.contains("C"))) {
						String exceptionInfo = String.format(
								ResManager.loadKDString("%1$s存在成组号，但行标识不为新增或失效。",
										"EcoEstimateGetSupplyData_17", APPNUM, new Object[0]),
								ecoDesc);
						String exceptionKey = "EcoEstimateGetSupplyData_17";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						chk3Map.put(groupkeyString, exceptionModel);
					}

					// D、必须存在主键数据
					boolean hasGroupKey = hasGroupKeyMap.get(groupkeyString);
					// A group with no groupkey record is an error for each member that reaches
					// this line.
					if (!hasGroupKey) {
						String exceptionInfo = String.format(
								ResManager.loadKDString("没有成组主键数据。",
										"EcoEstimateGetSupplyData_09", APPNUM, new Object[0]),
								entryGroupNo);
						String exceptionKey = "EcoEstimateGetSupplyData_09";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel);
						chk3Map.put(groupkeyString, exceptionModel);
						errorCountSet.add(ecoBomEntryId);
					}

					// 同组已有例外时，当前数据也记为例外
					if (isGroupError(chk3Map, groupkeyString)) {
						// Members seen before the group error was recorded are not flagged here;
						// pass 3 catches them.
						EcoExceptionModel srcModel = chk3Map.get(groupkeyString);
						String exceptionInfo = String.format(
								ResManager.loadKDString("同组(成组号)存在数据不满足评估要求（%1$s），不进行评估。",
										"EcoEstimateGetSupplyData_06", APPNUM, new Object[0]),
								srcModel.getExceptionInfo());
						String exceptionKey = "EcoEstimateGetSupplyData_06";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						// The three-argument form skips a record that already carries the source
						// exception type, so the record that caused the group error is not also
						// given the group-level wrapper.
						setResultErrorData(ecoObject, exceptionModel, srcModel);
						errorCountSet.add(ecoBomEntryId);
					}

					// A record with its own error seeds the group error if the group has none yet;
					// addGroupErrorMsg keeps the first model.
					if (isExceptionError(ecoObject) && !isGroupError(chk3Map, groupkeyString)) {
						addGroupErrorMsg(chk3Map, groupkeyString, genExceptionModel(ecoObject));
					}

					// Turns pass 1 group failures into errors for this member and records them on
					// the group.
					if (errorGroupKeyMap.containsKey(groupkeyString)) {
						EcoExceptionModel srcModel = errorGroupKeyMap.get(groupkeyString);
						String exceptionInfo = String.format(
								ResManager.loadKDString("同组(成组号)存在数据不满足评估要求（%1$s），不进行评估。",
										"EcoEstimateGetSupplyData_06", APPNUM, new Object[0]),
								srcModel.getExceptionInfo());
						String exceptionKey = "EcoEstimateGetSupplyData_06";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel, srcModel);
						errorCountSet.add(ecoBomEntryId);
						addGroupErrorMsg(chk3Map, groupkeyString, exceptionModel);
					}

					// A group error is copied to this record's reference key with the "refvalide_"
					// prefix, so records that share the reference but not the group are flagged
					// too.
					if (isGroupError(chk3Map, groupkeyString)
							&& !PlatformUtils.isNullString(entryRefno)) {
						String refkeyString = "refvalide_" + entryRefno;
						chk3Map.put(refkeyString, chk3Map.get(groupkeyString));
					}

				}

				// 关联实施号不为空时再校验
				if (!PlatformUtils.isNullString(entryRefno)) {
					// Reference entries in chk3Map use the "refvalide_" prefix so they cannot
					// collide with group keys.
					String groupkeyString = "refvalide_" + entryRefno;
					// D、必须存在关联主键数据
					boolean hasRefKey = hasRefKeyMap.get(entryRefno);
					if (!hasRefKey) {
						String exceptionInfo = String.format(
								ResManager.loadKDString("关联实施号（%1$s）不存在关联主键数据。",
										"EcoEstimateGetSupplyData_10", APPNUM, new Object[0]),
								entryRefno);
						String exceptionKey = "EcoEstimateGetSupplyData_10";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel);
						chk3Map.put(groupkeyString, exceptionModel);
						errorCountSet.add(ecoBomEntryId);
					}

					// Same rule as for groups: a reference already in error flags this record.
					if (isGroupError(chk3Map, groupkeyString)) {
						EcoExceptionModel srcErrModel = chk3Map.get(groupkeyString);
						String exceptionInfo = String.format(
								ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求（%1$s），不进行评估。",
										"EcoEstimateGetSupplyData_08", APPNUM, new Object[0]),
								srcErrModel.getExceptionInfo());
						String exceptionKey = "EcoEstimateGetSupplyData_08";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel, srcErrModel);
						errorCountSet.add(ecoBomEntryId);
					}

					if (isExceptionError(ecoObject) && !isGroupError(chk3Map, groupkeyString)) {
						addGroupErrorMsg(chk3Map, groupkeyString, genExceptionModel(ecoObject));
					}

					// Turns pass 1 reference failures into errors and records them on the
					// reference.
					if (errorRefKeyMap.containsKey(entryRefno)) {
						EcoExceptionModel srcErrModel = errorRefKeyMap.get(entryRefno);
						String exceptionInfo = String.format(
								ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求（%1$s），不进行评估。",
										"EcoEstimateGetSupplyData_08", APPNUM, new Object[0]),
								srcErrModel.getExceptionInfo());
						String exceptionKey = "EcoEstimateGetSupplyData_08";
						EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
								exceptionKey);
						setResultErrorData(ecoObject, exceptionModel, srcErrModel);
						errorCountSet.add(ecoBomEntryId);
						addGroupErrorMsg(chk3Map, groupkeyString, exceptionModel);
					}

					// The reverse link: a reference error is copied to the record's group key.
					if (isGroupError(chk3Map, groupkeyString)
							&& !PlatformUtils.isNullString(entryGroupNo)) {
						String refkeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
						chk3Map.put(refkeyString, chk3Map.get(groupkeyString));
					}

				}

				// 供应物料与交易标识
				String materialKeyString = PlatformUtils.getUnionString(keyStrig, entryMode);
				// Flags every record under a key and mode that had a reference conflict in check
				// 3.
				if (errorMaterialSMap.containsKey(materialKeyString)) {
					EcoExceptionModel model = errorMaterialSMap.get(materialKeyString);
					setResultErrorData(ecoObject, model);
					errorCountSet.add(ecoBomEntryId);
				}

				// Flags every record under a key that had a quantity or date conflict in check 4.
				if (errorKeyMap.containsKey(keyStrig)) {
					EcoExceptionModel model = errorKeyMap.get(keyStrig);
					setResultErrorData(ecoObject, model);
					errorCountSet.add(ecoBomEntryId);
				}

			}
		}

		// 检查是否存在错误数据
		if (chk3Map != null && !chk3Map.isEmpty()) {
			// 重新遍历所有的数据
			for (String keyStrig : rsSetAll) {
				// Pass 3 covers all keys, including those dropped by the quantity rule, and flags
				// remaining normal records whose group or reference ended up in chk3Map.
				JSONArray supArray = supObject.getJSONArray(keyStrig);
				if (supArray == null || supArray.isEmpty())
					continue;

				int supSize = supArray.size();
				for (int i = 0; i < supSize; i++) {
					JSONObject ecoObject = supArray.getJSONObject(i);

					// 只处理正常数据
					if (isExceptionError(ecoObject))
						continue;

					Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
					String entryGroupNo = ecoObject.getString("entrygroupno");
					Long ecoPentryid = ecoObject.getLong("billentryid");
					String entryRefno = ecoObject.getString("entryrefno");
					// 同组存在性校验
					if (!PlatformUtils.isNullString(entryGroupNo)) {
						String groupkeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
						if (isGroupError(chk3Map, groupkeyString)) {
							String exceptionInfo = String.format(
									ResManager.loadKDString("同组(成组号)存在数据不满足评估要求（%1$s），不进行评估。",
											"EcoEstimateGetSupplyData_06", APPNUM, new Object[0]),
									chk3Map.get(groupkeyString).getExceptionInfo());
							String exceptionKey = "EcoEstimateGetSupplyData_06";
							EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
									exceptionKey);
							setResultErrorData(ecoObject, exceptionModel);
							errorCountSet.add(ecoBomEntryId);
						}
					}

					// 关联实施号不为空时再校验
					if (!PlatformUtils.isNullString(entryRefno)) {
						String groupkeyString = "refvalide_" + entryRefno;
						if (isGroupError(chk3Map, groupkeyString)) {
							String exceptionInfo = String.format(
									ResManager.loadKDString("同组(关联实施号)存在数据不满足评估要求（%1$s），不进行评估。",
											"EcoEstimateGetSupplyData_08", APPNUM, new Object[0]),
									chk3Map.get(groupkeyString).getExceptionInfo());
							String exceptionKey = "EcoEstimateGetSupplyData_08";
							EcoExceptionModel exceptionModel = new EcoExceptionModel(exceptionInfo,
									exceptionKey);
							setResultErrorData(ecoObject, exceptionModel);
							errorCountSet.add(ecoBomEntryId);
						}
					}

				}
			}
		}

		// Always returns both counts, which may be zero.
		Map<String, Integer> errorMap = new HashMap<>(16);
		errorMap.put("errorCount", errorCountSet.size());
		errorMap.put("repeatCount", repeatCountSet.size());
		return errorMap;
	}

	/**
	 * 获取例外信息集合
	 *
	 * @param ecoObject the eco object
	 * @return the exception key set
	 */
	private Set<String> getExceptionKeySet(JSONObject ecoObject) {
		// Returns the stored set object itself, so setResultErrorData changes the record's state
		// by adding to it; a new empty set is returned when there is none.
		Object obj = ecoObject.get("exceptionkeyset");
		if (obj == null)
			return new HashSet<>(16);
		return (HashSet<String>) ecoObject.get("exceptionkeyset");
	}

	/**
	 * 设置结果错误数据
	 *
	 * @param ecoObject the eco object
	 * @param model the model
	 */
	private void setResultErrorData(JSONObject ecoObject, EcoExceptionModel model) {
		// If the set already holds this exception type, nothing changes, so the same exception
		// never appears twice on one record.
		Set<String> exceptionKeySet = getExceptionKeySet(ecoObject);
		if (exceptionKeySet.add(model.getExceptionType())) {
			ecoObject.put("exceptiontype", "C");
			String oldExceptionInfo = ecoObject.getString("exceptioninfo");
			String newExceptionInfo = model.getExceptionInfo();
			// With the default text, a first error X on empty info gives " 1、X", and a second
			// error Y gives " 1、X 2、Y".
			int count = exceptionKeySet.size();
			newExceptionInfo = String.format(
					ResManager.loadKDString("%1$s %2$s、%3$s", "EcoEstimateGetSupplyData_14",
							APPNUM, new Object[0]),
					oldExceptionInfo, count, newExceptionInfo);
			ecoObject.put("exceptioninfo", newExceptionInfo);
			ecoObject.put("exceptionkeyset", exceptionKeySet);
		}
	}

	/**
	 * 设置结果错误数据,先设置原始数据
	 *
	 * @param ecoObject the eco object
	 * @param model the model
	 * @param srcModel the src model
	 */
	private void setResultErrorData(JSONObject ecoObject, EcoExceptionModel model,
			EcoExceptionModel srcModel) {
		// Only when the types differ: if the record already carries the source type, the wrapper
		// is skipped so a record does not repeat its own error as a group message.
		if (!srcModel.getExceptionType().equals(model.getExceptionType())) {
			// 前面设置为关联组不转入则原例外跳过
			Set<String> exceptionKeySet = getExceptionKeySet(ecoObject);
			if (exceptionKeySet.contains(srcModel.getExceptionType()))
				return;
		}
		setResultErrorData(ecoObject, model);
	}

	/**
	 * Fetch data by set id.
	 *
	 * @param planProgram the plan program
	 * @return the data set
	 */
	private DataSet fetchDataBySetId(DynamicObject planProgram) {
		// Stays null when no source entry is selected, which doWork reports as "no supply data".
		DataSet dataSet = null;
		// 获取数据源
		DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("scentryentity");

		// Takes the data source model ids of the source entries flagged entryisscmrpoperat.
		List<Long> modelIds = collection.stream()
				.filter(o -> o.getBoolean("entryisscmrpoperat"))
				.map(o -> o.getLong("resourceregisters.id")).collect(Collectors.toList());

		if (modelIds.isEmpty())
			return dataSet;

		// The look-ahead and delay periods are in days and set the createtime window below.
		int planOutLookDay = getPlanOutLook(planProgram);
		int supplyDelayPeriod = getSupplyDelayPeriod(planProgram);
		Set<Long> supplyOrgs = getSupplyOrgs(planProgram);

		// 数据过滤条件
		Date currentDate = new Date();
		// The window is [now − delay, now + outlook]; for example, delay 7 and outlook 30 keep
		// rows created from 7 days ago to 30 days ahead.
		Date toDate = PlatformUtils.addDay(currentDate, planOutLookDay);
		Date fromDate = PlatformUtils.addDay(currentDate, 0 - supplyDelayPeriod);
		QFilter qfilter = new QFilter("org", "in", supplyOrgs);
		// A scoutofdate of "1" drops the date window, leaving only the organization filter.
		if (!"1".equals(planProgram.getString("scoutofdate"))) {
			qfilter.and(new QFilter("createtime", ">=", fromDate));
			qfilter.and(new QFilter("createtime", "<=", toDate));
		}

		for (Long modelId : modelIds) {
			DataSet dsItem = null;
			// Every model is queried with the same organization and date filter.
			dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, qfilter);
			// Adds a srcdatasource column holding the model id, so each row shows which source it
			// came from.
			dsItem = dsItem.addField("cast (" + modelId + " as long) ", "srcdatasource");

			// 统一前后数据集的字段后合并
			if (dataSet == null) {
				dataSet = dsItem;
			} else {
				// Both sides are given the same columns before the union. For example, left {a,b}
				// and right {b,c} each get the missing column as nulls and are selected as {a,b,c}
				// in the same order.
				RowMeta leftRowMeta = dataSet.getRowMeta();
				RowMeta rightRowMeta = dsItem.getRowMeta();
				Field[] leftFields = leftRowMeta.getFields();
				Field[] rightFields = rightRowMeta.getFields();
				Set<String> allFieldName = new HashSet<>(16);
				Set<String> leftName = new HashSet<>(16);
				Set<String> rightName = new HashSet<>(16);
				for (Field leftField : leftFields) {
					allFieldName.add(leftField.getName());
					leftName.add(leftField.getName());
				}
				for (Field rightField : rightFields) {
					allFieldName.add(rightField.getName());
					rightName.add(rightField.getName());
				}
				for (String fieldName : allFieldName) {
					if (!leftName.contains(fieldName))
						dataSet = dataSet.addNullField(fieldName);
					if (!rightName.contains(fieldName))
						dsItem = dsItem.addNullField(fieldName);
				}
				dataSet = dataSet.select(allFieldName.toArray(new String[0]));
				dsItem = dsItem.select(allFieldName.toArray(new String[0]));
				dataSet = dataSet.union(dsItem);
			}
		}

		return dataSet;
	}

	/**
	 * 获取有特征类型的物料.
	 *
	 * @param featureTypeId the feature type id
	 * @param orgId the org id
	 * @param featureMaterialCacheMap the feature material cache map
	 * @return the feature material
	 */
	private Set<Long> getFeatureMaterial(Long featureTypeId, Long orgId,
			Map<String, Set<Long>> featureMaterialCacheMap) {
		// The cache key combines the feature type and organization ids.
		String keyString = featureTypeId + "_" + orgId;

		// 已缓存
		if (featureMaterialCacheMap.containsKey(keyString))
			return featureMaterialCacheMap.get(keyString);

		Set<Long> materialIdSet = new HashSet<>(16);
		String selectProperties = "masterid";

		// Only enabled schemes with status C that are visible to the organization by the base data
		// filter count.
		QFilter filter = new QFilter("featureinfo.featuretype", "=", featureTypeId);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", orgId));

		try (DataSet ds = QueryServiceHelper.queryDataSet(
				EcoEstimateGetSupplyData.class.getName() + "_getFeatureMaterial",
				"pdm_proconfigscheme", selectProperties, new QFilter[] { filter }, "")) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				Long materialId = arow.getLong("masterid");
				materialIdSet.add(materialId);
			}
		}

		// Empty results are cached too, so a feature type with no schemes is queried only once per
		// run.
		featureMaterialCacheMap.put(keyString, materialIdSet);

		return materialIdSet;
	}

	/**
	 * 是否供应数量0或小于0进入异常.
	 *
	 * @param planProgram the plan program
	 * @return true, if successful
	 */
	private boolean chkSupQtyZeroIsException(DynamicObject planProgram) {
		// Any value other than "B", including null, leaves zero and negative quantities accepted.
		String type = planProgram.getString("suppqtyexceptiontype");
		return "B".equals(type);
	}

	/**
	 * 获取物料信息
	 *
	 * @param allmIdSet the allm id set
	 * @return the material map
	 */
	private Map<Object, DynamicObject> getMaterialMap(Set<Long> allmIdSet) {
		// The map is keyed by material id, and the lookups below pass Long ids.
		return BusinessDataServiceHelper.loadFromCache("bd_material", "id,number",
				new QFilter[] { new QFilter("id", "in", allmIdSet) });
	}

	/**
	 * 获得变更单描述信息
	 *
	 * @param cacheMap the cache map
	 * @param ecoObject the eco object
	 * @return the eco bill desc
	 */
	private String getEcoBillDesc(Map<Object, DynamicObject> cacheMap, JSONObject ecoObject) {
		// Builds a label of bill number plus material number, falling back to the raw id when the
		// material is not loaded.
		Long materialId = ecoObject.getLong("material");
		DynamicObject material = cacheMap.get(materialId);
		String ecnBill = ecoObject.getString("billnumber");
		String desc = String
				.format(ResManager.loadKDString(
						"工程变更单号：%1$s，物料编码：%2$s", "EcoEstimateGetSupplyData_16", APPNUM,
						new Object[0]), ecnBill, material == null ? String.valueOf(materialId)
								: material.getString("number"));
		return desc;
	}

	/**
	 * 获得物料编码信息
	 *
	 * @param cacheMap the cache map
	 * @param ecoObject the eco object
	 * @return the material number
	 */
	private String getMaterialNumber(Map<Object, DynamicObject> cacheMap, JSONObject ecoObject) {
		Long materialId = ecoObject.getLong("material");
		DynamicObject material = cacheMap.get(materialId);
		// Falls back to the id text, or "null" for a missing id, so messages always have a value.
		return material == null ? String.valueOf(materialId) : material.getString("number");
	}

	/**
	 * 供应数量是否不一致
	 *
	 * @param sameTranQty the same tran qty
	 * @param supplyQty the supply qty
	 * @return true, if is tran qty different
	 */
	private boolean isTranQtyDifferent(BigDecimal sameTranQty, BigDecimal supplyQty) {
		// compareTo ignores scale, so 5 and 5.00 are equal; a missing quantity on either side
		// never counts as different.
		return sameTranQty != null && supplyQty != null
				&& supplyQty.compareTo(sameTranQty) != 0;
	}

	/**
	 * 开始切断日期是否不一致
	 *
	 * @param sameTranStartDate the same tran start date
	 * @param tranStartDate the tran start date
	 * @param sdf the sdf
	 * @return true, if is tran start date different
	 */
	private boolean isTranStartDateDifferent(Date sameTranStartDate, Date tranStartDate,
			SimpleDateFormat sdf) {
		// Compared through the formatted text, so times that differ only in milliseconds count as
		// equal; a null date never counts as different.
		return sameTranStartDate != null && tranStartDate != null
				&& !sdf.format(sameTranStartDate).equals(sdf.format(tranStartDate));
	}

	/**
	 * 增加过渡例外信息
	 *
	 * @param exceptionModel the exception model
	 * @param errorKeyMap the error key map
	 * @param ecoObject the eco object
	 * @param keyStrig the key strig
	 * @param errorRefKeyMap the error ref key map
	 * @param errorGroupKeyMap the error group key map
	 * @param errorCountSet the error count set
	 */
	private void addTranDiffException(EcoExceptionModel exceptionModel,
			Map<String, EcoExceptionModel> errorKeyMap, JSONObject ecoObject, String keyStrig,
			Map<String, EcoExceptionModel> errorRefKeyMap,
			Map<String, EcoExceptionModel> errorGroupKeyMap, Set<Long> errorCountSet) {
		Long ecoBomEntryId = ecoObject.getLong("ecobomentryid");
		String entryGroupNo = ecoObject.getString("entrygroupno");
		String entryRefNo = ecoObject.getString("entryrefno");
		Long ecoPentryid = ecoObject.getLong("billentryid");
		// Recording the cache key makes pass 2 flag every record under it, not just the current
		// one.
		errorKeyMap.put(keyStrig, exceptionModel);
		setResultErrorData(ecoObject, exceptionModel);
		if (!PlatformUtils.isNullString(entryRefNo)) {
			errorRefKeyMap.put(entryRefNo, exceptionModel);
		}
		if (!PlatformUtils.isNullString(entryGroupNo)) {
			String groupKeyString = PlatformUtils.getUnionString(ecoPentryid, entryGroupNo);
			errorGroupKeyMap.put(groupKeyString, exceptionModel);
		}
		errorCountSet.add(ecoBomEntryId);
	}

	/**
	 * 是否为同组错误
	 *
	 * @param chk3Map the chk 3 map
	 * @param groupkeyString the groupkey string
	 * @return true, if is group error
	 */
	private boolean isGroupError(Map<String, EcoExceptionModel> chk3Map, String groupkeyString) {
		// A group or reference counts as failed once any model is stored for it.
		return chk3Map.get(groupkeyString) != null;
	}

	/**
	 * 增加同组错误信息
	 *
	 * @param chk3Map the chk 3 map
	 * @param groupkeyString the groupkey string
	 * @param model the model
	 */
	private void addGroupErrorMsg(Map<String, EcoExceptionModel> chk3Map, String groupkeyString,
			EcoExceptionModel model) {
		// The first recorded model wins, so later messages cite the original cause.
		if (!isGroupError(chk3Map, groupkeyString)) {
			chk3Map.put(groupkeyString, model);
		}
	}

	/**
	 * 生成管理异常对象信息
	 *
	 * @param ecoObject the eco object
	 * @return the eco exception model
	 */
	private EcoExceptionModel genExceptionModel(JSONObject ecoObject) {
		String exceptionInfo = ecoObject.getString("exceptioninfo");
		Set<String> exceptionKeySet = getExceptionKeySet(ecoObject);
		// Uses the first type in HashSet iteration order, which is not defined when the record
		// holds several types.
		String exceptionType = exceptionKeySet.iterator().next();
		return new EcoExceptionModel(exceptionInfo, exceptionType);
	}
}
