package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Builds change-bill data from JSON parameters and caches looked-up base data in per-instance
 * maps. Each check returns "ok" when the data passes, or the message text when it fails.
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {
	/**
	 * 描述：联副产品分录行标识允许的取值：新增A、修改C、失效E。
	 */
	private static Set<String> entryModeValueSet = Sets.newHashSet("A", "C", "E");

	private boolean getQtyEntryIsStepFix(JSONObject qtyEntryJsonObject) {
		return getBooleanValue(qtyEntryJsonObject.get("qtyentryisstepfix"));
	}

	/**
	 * 阶梯校验使用
	 * 
	 * @param qtyEntryJsonObject
	 * @return
	 */
	private BigDecimal getQtyEntryScrapRate(JSONObject qtyEntryJsonObject) {
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryscraprate"));
	}

	/**
	 * 描述：校验阶梯用量分录的分子|用量、分母、固定损耗率、变动损耗率、批量开始数量、批量结束数量的合法性。
	 * 
	 * @param qtyEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_qtyEntryQtyValidate(JSONObject qtyEntryJsonObject, int rowIndex) {
		// Checks stop at the first failure and return only that one message. The order is
		// numerator, denominator, fixed scrap, scrap rate, start quantity, end quantity.
		String chkMsg = "";
		// 用量分录中得分子|用量即qtyNumerator
		BigDecimal fz = getQtyEntryQtyNumerator(qtyEntryJsonObject);
		// 分母
		BigDecimal fm = getQtyEntryQtyDenominator(qtyEntryJsonObject);
		// 固定损耗率
		BigDecimal entryfixscrap = getQtyEntryFixscrap(qtyEntryJsonObject);
		BigDecimal entryscraprate = getQtyEntryScrapRate(qtyEntryJsonObject);
		// 批量开始数量
		BigDecimal startQty = getQtyEntryBatchStartQty(qtyEntryJsonObject);
		// 批量结束数量
		BigDecimal endQty = getQtyEntryBatchEndQty(qtyEntryJsonObject);
		// 校验分子、分母、固定损耗率
		if (fz.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的分子“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_54", "mmc-pdm-business", new Object[0]),
					rowIndex, fz);
			return chkMsg;
		}
		// The denominator must be strictly positive, while the numerator may be 0. For example,
		// numerator 0 with denominator 1 passes, and denominator 0 is rejected here.
		if (fm.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中，第“%1$s”行阶梯用量分录的分母“%2$s”不符合数据要求(必须大于0)。", "EcoChangeBillCreateBusiness_55",
					"mmc-pdm-business", new Object[0]), rowIndex, fm);
			return chkMsg;
		}
		if (entryfixscrap.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的固定损耗率“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_56", "mmc-pdm-business", new Object[0]),
					rowIndex, entryfixscrap);
			return chkMsg;
		}
		// 校验变动损耗率
		if (entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中，第“%1$s”行BOM分录的变动损耗率“%2$s”超出范围,必须在[0-1)范围内。", "EcoChangeBillCreateBusiness_57",
					"mmc-pdm-business", new Object[0]), rowIndex, entryscraprate);
			return chkMsg;
		}
		// 校验批量开始数量、结束数量
		if (startQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的批量数量“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_58", "mmc-pdm-business", new Object[0]),
					rowIndex, startQty);
			return chkMsg;
		} else if (endQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的批量数量“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_59", "mmc-pdm-business", new Object[0]),
					rowIndex, endQty);
			return chkMsg;
		} else {
			return "ok";
		}
	}

	/**
	 * 描述：校验安装位置
	 * 
	 * @param paramsJson
	 * @param pentryJsonObject
	 * @param bomentryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_setupEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		String chkMsg = "";
		JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
		// 为空时直接放过
		if (setupEntryArray == null || setupEntryArray.isEmpty()) {
			return chkMsg;
		}
		// BOM类型要求录入安装位置时才进行校验
		DynamicObject bomType = getBomType(pentryJsonObject);
		// Rows are checked only when the BOM type requires install locations. Otherwise any
		// content passes with "".
		if (!bomTypeIsInsloc(bomType)) {
			return chkMsg;
		}
		int size = setupEntryArray.size();
		StringBuilder sb = new StringBuilder();
		// HashSet.add returns false when the location is already present, so the second and later
		// copies of a location are each reported once.
		Set<String> repeatSet = new HashSet<>(16);
		for (int j = 0; j < size; j++) {
			JSONObject setupEntryJsonObject = setupEntryArray.getJSONObject(j);
			// 安装位置分录行号，用于提示，从1开始
			int rowIndex2 = j + 1;
			String chkMsgQtyValidate = checkData_setupEntryQtyValidate(setupEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
				// A row with an invalid quantity skips the location checks, so its location is not
				// added to the duplicate set either.
				continue;
			}
			String location = getSetupEntrySetupLocation(setupEntryJsonObject);
			if (location == null || "".equals(location)) {
				// These messages use the outer BOM row index rather than rowIndex2, so the BOM row
				// is named but not the install-location row.
				chkMsg = String.format(
						ResManager.loadKDString(
								"“安装位置”不允许为空，请检查传入参数中第“%1$s”行安装位置。",
								"EcoChangeBillCreateBusiness_61", "mmc-pdm-business", new Object[0]),
						rowIndex);
				sb.append(chkMsg).append(";");
				continue;
			}
			if (!repeatSet.add(location)) {
				chkMsg = String.format(
						ResManager.loadKDString("传入参数中,第“%1$s”行安装位置分录的安装位置“%2$s”数据存在重复。",
								"EcoChangeBillCreateBusiness_62", "mmc-pdm-business", new Object[0]),
						rowIndex, location);
				sb.append(chkMsg).append(";");
			}
		}
		// All row messages are collected, each ending in ";", so one call can report several rows.
		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";
	}

	/**
	 * 校验安装位置分录数量
	 * 
	 * @param setupEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_setupEntryQtyValidate(JSONObject setupEntryJsonObject, int rowIndex) {
		String chkMsg = "";
		BigDecimal qty = getSetupEntryQty(setupEntryJsonObject);
		// The quantity must be strictly greater than 0. A value of 0 is rejected.
		if (qty.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行安装位置分录的组件数量“%2$s”不符合数据要求（必须大于0）。",
							"EcoChangeBillCreateBusiness_60", "mmc-pdm-business", new Object[0]),
					rowIndex, qty);
			return chkMsg;
		}
		return "ok";
	}

	private BigDecimal getSetupEntryQty(JSONObject setupEntryJsonObject) {
		return getBigDecimalValue(setupEntryJsonObject.get("setupentryqty"));
	}

	private String getSetupEntrySetupLocation(JSONObject setupEntryJsonObject) {
		return getStringValue(setupEntryJsonObject.get("setupentrysetuplocation"));
	}

	private String getSetupEntryRemark(JSONObject setupEntryJsonObject) {
		return getStringValue(setupEntryJsonObject.get("setupentryremark"));
	}

	private boolean entryTypeIsSelect(JSONObject bomentryJsonObject) {
		String filedNumber = "entrytype";
		Object obj = bomentryJsonObject.get(filedNumber);
		// Throws NullPointerException when "entrytype" is absent. Only the exact value "B" counts.
		return "B".equals(obj.toString());
	}

	/**
	 * 描述：根据物料和组织查找已审核且可用的BOM，结果缓存
	 * 
	 * @param material
	 * @param org
	 * @return
	 */
	public DynamicObject getBomByMaterial(DynamicObject material, DynamicObject org) {
		String selectProperties = getFullBomSelectProperties();
		// 物料
		QFilter qfilter3 = new QFilter("materialid", "=", material.getPkValue());
		// 组织可用范围
		QFilter qfilter4 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id"));
		// 状态
		QFilter qfilter5 = new QFilter("status", "=", "C");
		// 可用状态
		qfilter5.and(new QFilter("enable", "=", "1"));
		QFilter[] qFilter = new QFilter[] { qfilter3, qfilter4, qfilter5 };
		DynamicObject bom = null;
		// The key is built from the material and org primary keys, so each material/org pair is
		// looked up at most once per instance after a hit.
		String keyString = "pdm_mftbom_" + material.getPkValue() + "_" + org.getPkValue() + "_getBomByMaterial";
		bom = dynamicObjectCacheMap.get(keyString);
		if (bom == null) {
			Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties,
					qFilter);
			// If several BOMs match, the last one iterated from the map is kept.
			for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
				bom = entrys.getValue();
			}
		}
		if (dynamicObjectCacheMap == null) {
			dynamicObjectCacheMap = new ConcurrentHashMap<>();
		}
		// Null results are not cached, so a missing BOM is queried again on every call.
		if (keyString != null && bom != null) {
			dynamicObjectCacheMap.putIfAbsent(keyString, bom);
		}
		return bom;
	}

	/**
	 * 描述：根据BOM，物料，和所在公司，来获取生产信息在生产标识
	 * 
	 * @param bom
	 * @param material
	 * @param org
	 * @return
	 */
	public DynamicObject getMaterialMftByBom(DynamicObject bom, DynamicObject material, DynamicObject org) {
		DynamicObject materialMft = null;
		DynamicObject materialmaster = material;
		String cacheKeyString = "";
		if (bom != null) {
			// id是生产信息的id
			materialMft = bom.getDynamicObject("material");
			if (materialMft != null) {
				cacheKeyString = "bd_materialmftinfo_" + materialMft.getPkValue() + "_byId";
				DynamicObject materialMft1 = dynamicObjectCacheMap.get(cacheKeyString);
				if (materialMft1 == null) {
					// 根据id查询
					materialMft = MaterialMftQueryHelper.getDataCacheByID(materialMft.getPkValue());
					if (dynamicObjectCacheMap == null) {
						dynamicObjectCacheMap = new ConcurrentHashMap<>();
					}
					if (cacheKeyString != null && materialMft != null) {
						dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
					}
				} else {
					materialMft = materialMft1;
				}
				// Returns here even if the id lookup yields null, without falling back to the
				// material-and-org lookup.
				return materialMft;
			}
			// Falls back to the BOM's master material when the BOM has no production info
			// reference.
			materialmaster = bom.getDynamicObject("materialid"); // 根据物料的主数据查询
		}
		if (materialmaster == null) {
			return null;
		}
		// Uses org.getPkValue(), so org must be non-null on this path.
		cacheKeyString = "bd_materialmftinfo_" + materialmaster.getPkValue() + "_" + org.getPkValue() + "_bymaterial";
		materialMft = dynamicObjectCacheMap.get(cacheKeyString);
		if (materialMft == null) {
			// 根据物料和工厂查询
			materialMft = MaterialMftQueryHelper.getDataCacheByMaterial(materialmaster, org);
			if (dynamicObjectCacheMap == null) {
				dynamicObjectCacheMap = new ConcurrentHashMap<>();
			}
			if (cacheKeyString != null && materialMft != null) {
				dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
			}
		}
		return materialMft;
	}

	public String getDefSelectProperties(String baseEntityName) {
		// Loads only these fields per entity. Code that reads other fields from cached objects
		// must pass its own select list.
		String selectProperties = "id,number,name";
		if ("bos_org".equals(baseEntityName)) {
			selectProperties += ",fisproduce";
		} else if ("mpdm_bomtype".equals(baseEntityName)) {
			selectProperties += ",isversion,purpose,isecnupdate,isinsloc";
		} else if ("bd_material".equals(baseEntityName)) {
			selectProperties += ",baseunit,configproperties";
		} else if ("pdm_mftbom".equals(baseEntityName)) {
			selectProperties += ",type,createorg,group,material,materialid";
		} else if ("mpdm_featuretype".equals(baseEntityName)) {
			selectProperties += ",entryentity.featurenumt";
		}
		return selectProperties;
	}

	/**
	 * These maps are shared by all cache helpers here. A key prefix that differs by entity and
	 * method keeps the entries apart.
	 */
	public Map<String, DynamicObject> dynamicObjectCacheMap = new ConcurrentHashMap<>();
	public Map<String, Map<Object, DynamicObject>> dynamicObjectMulCacheMap = new ConcurrentHashMap<>();

	public DynamicObject getSingleCacheBaseDataByNumber(Object number, String baseEntityName) {
		if (isNullString(number)) {
			return null;
		}
		// Null or empty numbers return null before any lookup, so they are never cached.
		String cackeKeyString = getUnionString(baseEntityName, number.toString(), "getSingleCacheBaseData", null);
		DynamicObject dy = dynamicObjectCacheMap.get(cackeKeyString);
		if (dy == null) {
			// 只查询必要字段
			dy = getSingleBaseDataByNumber(number, baseEntityName, getDefSelectProperties(baseEntityName));
			if (dynamicObjectCacheMap == null) {
				dynamicObjectCacheMap = new ConcurrentHashMap<>();
			}
			if (cackeKeyString != null && dy != null) {
				dynamicObjectCacheMap.putIfAbsent(cackeKeyString, dy);
			}
		}
		return dy;
	}

	/**
	 * 说明：按过滤条件查询基础资料并缓存，未传入缓存key时按实体、过滤条件和查询字段生成
	 * 
	 * @param qFilter
	 * @param baseEntityName
	 * @param selectProperties
	 * @param cacheKeyString
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByFilter(QFilter qFilter, String baseEntityName,
			String selectProperties, String cacheKeyString) {
		String keyString = cacheKeyString;
		if (selectProperties == null || "".equals(selectProperties)) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}
		if (StringUtils.isEmpty(keyString)) {
			// Without an explicit key, the filter text and field list form the key, so the same
			// filter with different fields is cached separately.
			keyString = getUnionString(baseEntityName, qFilter.toString(), selectProperties, null);
		}
		Map<Object, DynamicObject> data = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByFilter(qFilter, baseEntityName, selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
			}
			// Unlike the single-object cache, the result is stored whatever it is, so a stored
			// result is reused on later calls.
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}

	/**
	 * 说明：按编码查询基础资料并缓存
	 * 
	 * @param number
	 * @param baseEntityName
	 * @param selectProperties
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByNumber(String number, String baseEntityName,
			String selectProperties) {
		// The key does not include selectProperties, so the first call's field list decides what
		// later calls get for the same number.
		String keyString = getUnionString(baseEntityName, number, "getCacheBaseDataByNumber", null);
		if (selectProperties == null || "".equals(selectProperties)) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}
		Map<Object, DynamicObject> data = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByNumber(number, baseEntityName, selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
			}
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}

	/**
	 * 联副产品物料
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopMaterialNumber(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymaterial";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		return obj == null ? "" : obj.toString();
	}

	private boolean isCopAddMode(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymode";
		return "A".equalsIgnoreCase(bomCopEntryJsonObject.getString(filedNumber));
	}

	private boolean isCopEditMode(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymode";
		return "C".equalsIgnoreCase(bomCopEntryJsonObject.getString(filedNumber));
	}

	/**
	 * 联副产品分录 联副产品物料
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryMaterial(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymaterial";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		String baseEntityName = "bd_material";
		DynamicObject material = getSingleCacheBaseDataByNumber(obj, baseEntityName);
		return material;
	}

	/**
	 * 联副产品数量
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private BigDecimal getCopEntryQty(JSONObject bomCopEntryJsonObject) {
		return getBigDecimalValue(bomCopEntryJsonObject.get("copentryqty"));
	}

	/**
	 * 生效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopActTime(JSONObject bomCopEntryJsonObject) {
		return getDate(bomCopEntryJsonObject.get("copacttime"));
	}

	/**
	 * 联副产品分录 失效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopEntryInvalidDate(JSONObject bomCopEntryJsonObject) {
		Date entryInValidDate = getDate(bomCopEntryJsonObject.get("copentryinvaliddate"));
		if (entryInValidDate == null) {
			// A missing invalid date defaults to a far-future date, so the row stays valid with no
			// end.
			entryInValidDate = getDate("2999-01-01 00:00:00");
		}
		return entryInValidDate;
	}

	/**
	 * 联副产品分录 生效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopEntryValidDate(JSONObject bomCopEntryJsonObject) {
		Date entryValidDate = getDate(bomCopEntryJsonObject.get("copentryvaliddate"));
		if (entryValidDate == null) {
			// A missing valid date defaults to the current time at the moment of the call.
			entryValidDate = new Date();
		}
		return entryValidDate;
	}

	/**
	 * 描述：根据序号seq找到BOM中已存在的联副产品分录行记录。
	 * 
	 * @param bom
	 * @param seq
	 * @return
	 */
	public DynamicObject getBomCopEntryIdBySeq(DynamicObject bom, int seq) {
		// Seq 0 is treated as "no row" and returns null without scanning.
		if (bom == null || seq == 0) {
			return null;
		}
		DynamicObjectCollection coll = bom.getDynamicObjectCollection("copentry");
		int size = coll.size();
		for (int i = 0; i < size; i++) {
			DynamicObject entry = (DynamicObject) coll.get(i);
			if (entry.getInt("seq") == seq) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 联副产品分录 联副产品返回版本
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryVersion(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentryversion";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		DynamicObject material = getCopEntryMaterial(bomCopEntryJsonObject);
		// With no version or no resolvable material, null is returned without looking up a
		// version.
		if (obj == null || material == null) {
			return null;
		}
		DynamicObject bomVersion = getBomVersion(obj.toString(), material);
		return bomVersion;
	}

	/**
	 * 联副产品分录 工序序号
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopEntryProcessSeq(JSONObject bomCopEntryJsonObject) {
		String value = getStringValue(bomCopEntryJsonObject.get("copentryprocessseq"));
		if (StringUtils.isEmpty(value)) {
			// A missing process sequence defaults to "1".
			value = "1";
		}
		return value;
	}

	/**
	 * 联副产品分录 工序号
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopEntryOperationNum(JSONObject bomCopEntryJsonObject) {
		String value = getStringValue(bomCopEntryJsonObject.get("copentryoperationnum"));
		if (StringUtils.isEmpty(value)) {
			// A missing operation number defaults to "10".
			value = "10";
		}
		return value;
	}

	/**
	 * 联副产品分录 工序
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryOperation(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentryoperation";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		String baseEntityName = "mpdm_workprocedure";
		DynamicObject operation = getSingleCacheBaseDataByNumber(obj, baseEntityName);
		return operation;
	}

	/**
	 * 校验联副产品分录的行标识
	 * 
	 * @param bomCopEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	public String checkData_copEntrymode(JSONObject bomCopEntryJsonObject, int rowIndex) {
		String filedNumber = "copentrymode";
		String chkMsg = "";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		// The match is case-sensitive here, unlike isCopAddMode and isCopEditMode, which ignore
		// case. So "a" fails this check.
		if (obj != null && entryModeValueSet.contains(obj.toString())) {
			return "ok";
		}
		chkMsg = String.format(
				ResManager.loadKDString(
						"传入参数中,第[%1$s]行BOM联副产品分录的行标识字段[%2$s]不符合数据要求:只允许传入[新增A 修改C 失效E]等三种类型数据.",
						"EcoChangeBillCreateBusiness_81", "mmc-pdm-business", new Object[0]),
				rowIndex, obj == null ? "" : obj.toString());
		// Appends the co-product material number, or "" if absent, to identify the failing row.
		return chkMsg + " " + getCopMaterialNumber(bomCopEntryJsonObject);
	}

}
