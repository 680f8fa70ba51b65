package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Reads ECO BOM entries, manufacturing BOM entries and BOMs, and parent quantities from stock
 * entries and change bills. Nearly every lookup fills maps or sets that the caller passes in and
 * shares between calls.
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	/**
	 * 查询entryid对应的原始行数据
	 * 
	 * @param ecoBomEntryIdSet 供查询
	 * @return entryid-DynamicObject Map
	 */
	public Map<Long, DynamicObject> getEcoBomEntryData(Set<Long> ecoBomEntryIdSet, Set<Long> bomentryIdSet,
			Set<Long> childMaterialIdSet, List<Long> sortEntryIdList, Set<String> filterExtFieldSet) {
		// Rows are keyed and listed by "entryid" even though the filter runs on "id". An id
		// matching no row adds nothing to any output.
		long startTime = System.currentTimeMillis();
		Map<Long, DynamicObject> dataMap = new HashMap<>(16);

		QFilter filter = new QFilter("id", "in", ecoBomEntryIdSet);
		QFilter[] qFilters = { filter };

		String selectProperties = getEcoBomEntryDataSelectProperties(filterExtFieldSet);
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7", selectProperties, qFilters,
				"ecobomid,entryseq");
		// Rows come back sorted by ecobomid then entryseq. sortEntryIdList keeps that order, which
		// the HashMap result does not.
		for (DynamicObject dy : coll) {
			sortEntryIdList.add(dy.getLong("entryid"));
			dataMap.put(dy.getLong("entryid"), dy);
			// A null set means the caller does not want that id collected. Ids that
			// PlatformUtils.isNullLong rejects are skipped.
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
		// An empty set returns a new mutable map without querying.
		if (mftBomEntryIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();

		Map<Long, DynamicObject> dataMap = new HashMap<>(mftBomEntryIdSet.size());
		QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
		QFilter[] qFilters = { filter };
		String selectProperties = getMftBomEntrySelectProperties();
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry", selectProperties, qFilters);
		// If two rows share an entryid, the later row replaces the earlier one.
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
		Map<Object, DynamicObject> mft = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, org);
		// This method never returns null. It either returns the cached production info for the
		// master id in this org or throws.
		if (mft != null && mft.get(materialMasterId) != null) {
			return mft.get(materialMasterId);
		}
		// In the message, the material falls back to its raw master id when no material record is
		// found. The org number is used as it is.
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
		// The production-info id stored on the entry wins. Only when it is empty is the master id
		// resolved, and that throws if the org has no production info.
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
		// An empty set returns a new mutable map without querying.
		if (mftBomIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		long startTime = System.currentTimeMillis();

		QFilter filter = new QFilter("id", "in", mftBomIdSet);
		QFilter[] qFilters = { filter };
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
		Long bomentryId = ecoBomEntryBefore.getLong("entrybomentryid");
		Long ecoBomId = ecoBomEntryBefore.getLong("ecobomid");
		// This is a linear scan on each call. It returns the first after-modify row with the same
		// BOM entry id and ECO BOM id, or null when none matches.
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
		Long orderMaterialMasterId = getLongValue(refStockDataMap, "productmasterid");
		List<Map<String, Object>> resultList = new ArrayList<>(16);
		// When the material is the order's own product, the parent quantity is taken as 1/1 with
		// stock entry 0. In that case nothing is queried or cached.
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
		// Results are cached per stock id, order type, material, BOM version and aux property. A
		// cache hit returns the same list instance that was stored.
		String KeyString = "parentQtyCache_" + stockId + "_" + orderType + "_" + materialMatserId + "_" + bomVersionId
				+ "_" + auxPropertyId;
		if (cacheMap.containsKey(KeyString)) {
			return cacheMap.get(KeyString);
		}

		String stockEntryTable = "t_pom_manustockentry";
		// Order type "B" reads the t_om stock entry table. Every other type reads t_pom.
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
		// The stock id is bound to fentryid, so all stock entries under that order entry are
		// searched.
		paramList.add(stockId);
		paramList.add(materialMatserId);
		// Adds one "?" per id, with a comma before every id except the first. Ids are added to
		// paramList in the same loop, so the placeholders and values stay aligned.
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
		// An empty result is cached too, so a repeat call with the same key does not query again.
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
		Map<String, BigDecimal> parentMap = new HashMap<>(16);
		parentMap.put("stockentry.qtynumerator", BigDecimal.ONE);
		parentMap.put("stockentry.qtydenominator", BigDecimal.ONE);
		// With no rows, the parent quantity defaults to 1/1.
		if (PlatformUtils.isNullList(parentMaterialList)) {
			return parentMap;
		}

		BigDecimal qtyFz = BigDecimal.ZERO;// 分子
		BigDecimal qtyFm = BigDecimal.ZERO;// 分母
		for (Map<String, Object> parentMaterialMap : parentMaterialList) {
			BigDecimal parentFz = getBigDecimalValue(parentMaterialMap, "stockentry.qtynumerator");
			BigDecimal parentFm = getBigDecimalValue(parentMaterialMap, "stockentry.qtydenominator");
			// Rows whose numerator or denominator is zero or negative are ignored.
			if (parentFz.compareTo(BigDecimal.ZERO) > 0 && parentFm.compareTo(BigDecimal.ZERO) > 0) {
				// A zero denominator means nothing has been accumulated yet, so the first valid
				// row seeds the sum. Later rows are added as fractions. For example, rows 1/2 and
				// 1/3 give a value equal to 5/6, in whatever terms qtyAdd returns.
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
		// If rows exist but none is valid, this writes 0/0 over the 1/1 default.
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
		// For empty input this returns an immutable empty map, not xStockMap. Otherwise xStockMap
		// itself is filled and returned.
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
		// Only change bills with status A or B are read.
		sb.append(" where s.fbillstatus in('A','B') and ");
		sb.appendIn("b.fstockentryid", stockEntryIdSet.toArray());

		try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getXStockNoAuditData"), scmDBRoute, sb)) {
			for (Row row : ds) {
				String fxbillno = row.getString("fxbillno");
				String fstockentryid = row.getString("fstockentryid");
				String fmaterialId = row.getString("fmaterialid");
				// The "B" prefix and the empty BOM entry part keep these keys apart from the "A"
				// keys written for added rows, even when both kinds share one map. A later bill
				// with the same key replaces the earlier bill number.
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
		// For empty input this returns an immutable empty map, not xStockMap.
		if (stockIdSet == null || stockIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		// Only rows with change type 'A' are read. For "B" orders, that flag and the material come
		// from the t_om tables. Otherwise the flag is on t_pom_xmanustockentry_a and the material
		// is on t_pom_xmanustockentry.
		if ("B".equals(orderType)) {
			sb.append(" s.fbillno ").append(" as ").append("fxbillno");
			sb.append(",b.fstockid ").append(" as ").append("fstockid");
			sb.append(",a.fbomentryid ").append(" as ").append("fbomentryid");
			sb.append(",a.fmaterielmasterid ").append(" as ").append("fmaterialid");
			sb.append(" from t_om_xmftstockentry_a b ");
			sb.append(" inner join t_om_xmftstockentry a on a.fdetailid  = b.fdetailid   ");
			sb.append(" inner join t_om_xmftorderentry_s s on b.fentryid = s.fentryid    ");
			sb.append(" where s.fbillstatus in('A','B') and ");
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
				// The key combines the stock id, order type, BOM entry and material, so one added
				// material per BOM entry maps to one bill number.
				String keyString = genXStockKeyString("A", fstockid, orderType, fbomentryid, fmaterialid);
				xStockMap.put(keyString, fxbillno);
			}
		}
		return xStockMap;
	}

}
