package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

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
		// The map holds about seventy keys, so a capacity of 128 avoids resizing.
		Map<String, Object> gridMap = new HashMap<String, Object>(128);
		gridMap.put("org", stockDataMap.get("org"));
		gridMap.put("ecochangebillno", ecoBill.get("billno"));
		gridMap.put("ecochangebillstatus", ecoBill.get("billstatus"));
		gridMap.put("orderbillno", stockDataMap.get("orderno"));
		// Entry mode "C" is shown as "B". Other modes pass through unchanged.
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
		// Change type "C" takes no quantities or material from the existing stock entry. Issued,
		// unissued and the stock* fields below are all zeroed for it.
		gridMap.put("unissueqty", ("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.unissueqty")));// 未发数量
		gridMap.put("actissueqty",
				("C".equals(changeType) ? BigDecimal.ZERO : stockDataMap.get("stockentry.actissueqty")));// 已发数量
		// Where a current BOM entry was found its values win; otherwise the stock entry's recorded
		// values are used. The same rule applies to the fields below that test bomEntry.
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
		// bomentryid and oldbomentryid can only differ when bomEntry is non-null, because
		// otherwise both come from stockentry.bomentryid.
		gridMap.put("oldbomentryid", stockDataMap.get("stockentry.bomentryid"));
		// 工程变更单
		gridMap.put("ecoid", ecoBill.getLong("id"));
		// 变更前工程变更单变更分录
		gridMap.put("ecopentyrid", getEcoPEntryId(ecoBill, ecoBomEntry.getLong("ecobomid")));
		gridMap.put("ecobomentryid", ecoBomEntry.get("entryid"));// 变更前BOM分录内码
		// 0 marks that there is no after-change entry.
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
		// This rewrites the remark put above, so it must stay after changetype, bomentryid,
		// oldbomentryid and the raw remark are in the map.
		gridMap.put("remark", getRemarkFromGridMap(gridMap));
		// 变更原材料
		Long changeMaterialId = getChangeMaterial(ecoBomEntry, ecoBomEntryAfter);
		// When neither eco entry names a material, the stock entry's material master ID is used
		// instead.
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
	 * This must run after every other field is set. It reads the stock, change and order
	 * quantities, then overwrites qtynumerator, qtydenominator and demandqty, which were first
	 * copied from the stock entry.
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
		// "C" takes the change quantity alone, "D" keeps the stock quantity, and "B" negates the
		// change numerator so qtyAdd subtracts it. Any other type adds the change to the stock
		// quantity.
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
		// Only the numerator is clamped, so a removal larger than the current usage yields 0 over
		// the computed denominator rather than a negative quantity.
		if (newfz.compareTo(BigDecimal.ZERO) < 0) {
			newfz = BigDecimal.ZERO;
		}
		gridMap.put("qtynumerator", newfz);
		gridMap.put("qtydenominator", newfm);
		// With order quantity 10, numerator 3 and denominator 2, the demand is 10 × 3 / 2 = 15.
		gridMap.put("demandqty", MMCUtils.multiplyAndDivide(orderQty, newfz, newfm));
	}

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
			// Only id, number and name are loaded, so fieldNumber must be one of these.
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
		if(gridMap == null) {
			return "";
		}
		String remark = getStringValue(gridMap, "remark");
		String changeType = getStringValue(gridMap, "changetype");
		// Only types A, B and D are checked. Type "C" never gets the BOM-entry-adjusted note.
		if (changeType.equals("A") || changeType.equals("B") || changeType.equals("D")) {
			// 校验BOM分录ID是否一致
			Long bomentryId1 = getLongValue(gridMap, "bomentryid");
			Long bomentryId2 = getLongValue(gridMap, "oldbomentryid");
			if (!bomentryId1.equals(bomentryId2)) {
				String remark1 = ResManager.loadKDString("BOM分录ID进行了调整。", "GetEcoEffectOrderBusiness_10",
						"mmc-pdm-business", new Object[0]);
				// New notes are joined to an existing remark with a comma.
				if ("".equals(remark)) {
					remark = remark1;
				} else {
					remark = remark + "," + remark1;
				}
			}
		}
		return remark;
	}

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
			return stockDataMap.get("stockentry.parentmaterial");
		}
		// When the BOM has no manufacturing material, it is resolved from the BOM's material
		// master and the stock data's org.
		DynamicObject materialMft = bom.getDynamicObject("material");
		if (materialMft == null) {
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
		return "";
	}

	/**
	 * 重新初始化同批次ID
	 * @param stockDataMap
	 * @param sameBatchId
	 */
	private Long initStockDataSameBatchId(Map<String, Object> stockDataMap, Long sameBatchId) {
		// A passed-in ID wins, then one already in the map, and otherwise a new ID is generated.
		// The result is always written back so later rows reuse it.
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
		// loopcount counts recursion depth, not total calls, because each call passes its own
		// incremented copy down. Sibling branches do not add to each other. Past 2000 levels the
		// search stops with an error naming the bill, which guards against cyclic parent links in
		// the stock entries.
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
		for (int i = 0; i < nextStockDataList.size(); i++) {
			Map<String, Object> stockDataMap = nextStockDataList.get(i);
			int isDisabledValue = chkIsDisabled(stockDataMap, nextXStockMap);
			// Only entries for which chkIsDisabled returns 0 are collected. Any other result skips
			// the entry and does not descend into its children.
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
	 * Returns "" when no row matches. The bill number is used only in error and log text.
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
		// Duplicate BOM entry IDs across the list collapse into one.
		Set<Long> entryIdSet = new HashSet<Long>(size);
		for (int i = 0; i < size; i++) {
			BomBaseData bbd = bbdList.get(i);
			Long bomEntryId = bbd.getBomEntryId();
			entryIdSet.add(bomEntryId);
		}
		return entryIdSet;

	}

	private Long getParentStockEntryId(Map<String, Object> parentMap) {
		// A row without a recorded parent uses its own stock entry ID, so a top-level entry acts
		// as its own parent.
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
		// Only feature-type entries are rewritten. The DynamicObject passed in is modified in
		// place.
		if("B".equals(bomentry.getString("entrytype"))) {
			//基础数据ID主数据
			Long oldMasterId = getLongId(bomentry,"entrymaterialid");
			if(materialMasterId.equals(oldMasterId) == false) {
				DynamicObject mft =  getMateriaMftDynamicObject(orgId, materialMasterId);
				// The material, attribute and unit all come from the manufacturing material of
				// materialMasterId in orgId, so they stay consistent with one another.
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
		Long stockId = getLongValue(refStockMap, "id");
        String orderType = getStringValue(refStockMap, "ordertype");
        // The query is limited to this one stock bill and to the given BOM entry IDs.
        QFilter qFilter = new QFilter("id", "=", stockId);
        //分录ID
        qFilter.and(new QFilter("stockentry.bomentryid", "in", bomentryIdSet));
        List<Map<String, Object>> nextMapList = getMftStockData(qFilter, orderType);
        // When nothing matches, existsSet is left unchanged.
        if(PlatformUtils.isNullList(nextMapList)) {
        	return;
        }
        //临时SET
        Set<String> nextSet=  genExistsStockDataSet(nextMapList, pStockEntryId, childStockListMap);
    	 if(PlatformUtils.isNullSet(nextSet) == false) {
    		 existsSet.addAll(nextSet);
    	}
	}
}
