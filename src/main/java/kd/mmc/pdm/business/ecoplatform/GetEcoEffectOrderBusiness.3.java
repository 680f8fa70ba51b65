package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Works out the effect of an engineering change on BOM entries and stock lines, and builds the grid rows that
 * describe those changes.
 */
public class GetEcoEffectOrderBusiness extends EcoCommonBusiness{
    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    /**
     * Throws when the BOM entry no longer exists. The message names the material number if there
     * is one, otherwise the feature type number, otherwise the text "null".
     */
    private void valideBomEntryExists(DynamicObject bomentry, Long bomentryId, DynamicObject changeBill,Long materialId,
        Long featureTypeId) {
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
     * Returns the after unit qty minus the before unit qty. A missing entry counts as zero.
     * Example: before 1/2 and after 3/4 give 0.25.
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
    private boolean chkWsHasDiff(List<Map<String, Object>> wsList1, List<Map<String, Object>> wsList2) {
        return false;
    }
    /**
     * 汇总变更前与变更后库存数据的单位数量
     */
    private Fraction getStockUnitQty(List<Map<String, Object>> beforeStockDataList,
        List<Map<String, Object>> afterStockDataList) {
        // The sum starts at 0/1 and adds the before and after stock entries into one fraction.
        Fraction sumFraction = getSumStockUnitQty(beforeStockDataList, BigDecimal.ZERO, BigDecimal.ONE);
        sumFraction = getSumStockUnitQty(afterStockDataList, sumFraction.getMole(), sumFraction.getDone());
        return sumFraction;
    }
    /**
     * 在给定分子分母的基础上累加库存数据的单位数量
     */
    private Fraction getSumStockUnitQty(List<Map<String, Object>> stockDataList, BigDecimal sumFz,
        BigDecimal sumFm) {
        BigDecimal tmpSumFz = sumFz;
        BigDecimal tmpSumFm = sumFm;
        if (!PlatformUtils.isNullList(stockDataList)) {
            for (int i = 0; i < stockDataList.size(); i++) {
                BigDecimal fz = getBigDecimalValue(stockDataList.get(i), "stockentry.qtynumerator");
                BigDecimal fm = getBigDecimalValue(stockDataList.get(i), "stockentry.qtydenominator");
                // Adding as numerator and denominator avoids rounding until the final division.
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
        // Sized for the worst case where every stock entry yields one row.
        int allSize = beforeFilterStockDataList.size() + afterFilterStockDataList.size();
        List<Map<String, Object>> gridList = new ArrayList<>(allSize);
        Set<String> usedStockEntryIdSet = new HashSet<>(allSize);
        genNullWsList(wsAfterList, bomEntryAfter);
        // One batch ID is shared by every row generated in this call, so they can be grouped as
        // one batch difference.
        if (PlatformUtils.isNullLong(sameBatchId)) {
            sameBatchId = ID.genLongId();
        }
        // Rows are handled in order. Each stock entry can be claimed by only one row, because
        // getStockListObject skips entries already in usedStockEntryIdSet.
        for (int i = 0; i < wsAfterList.size(); i++) {
            Map<String, Object> wsMap = wsAfterList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");
            BigDecimal workqtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz"); // 工作中心单位用量
            BigDecimal workqtyFm = getBigDecimalValue(wsMap, "fworkentryqtyfm"); // 工作中心单位用量分母
            // Required unit qty for this row is parent qty times work-centre qty, kept as a
            // fraction.
            Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workqtyFz, workqtyFm);
            BigDecimal newUnitFz = fraction.getMole();
            BigDecimal newUnitFm = fraction.getDone();
            // 取未处理的库存汇总数据
            List<Map<String, Object>> afterStockDataList =
                    getStockListObject(afterFilterStockDataList, usedStockEntryIdSet, orderType);
            List<Map<String, Object>> beforeStockDataList =
                    getStockListObject(beforeFilterStockDataList, usedStockEntryIdSet, orderType);
            Fraction stockQtyFraction = getStockUnitQty(beforeStockDataList, afterStockDataList);
            BigDecimal stockUnitFzQty = stockQtyFraction.getMole();
            BigDecimal stockUnitFmQty = stockQtyFraction.getDone();
            BigDecimal stockUnitQty = MMCUtils.divide(stockUnitFzQty, stockUnitFmQty);
            // This fraction is stock minus required, which is the opposite sign of diffFzQty
            // below. It is the value passed to the "A" rows.
            Fraction diffQtyFraction =
                    PlatformUtils.qtySub(stockUnitFzQty, stockUnitFmQty, newUnitFz, newUnitFm);
            BigDecimal diffQtyFz = diffQtyFraction.getMole();
            BigDecimal diffQtyFm = diffQtyFraction.getDone();
            // This is required unit qty minus current stock unit qty, rounded to 10 places.
            // Positive means stock must increase and negative means it must decrease. Example:
            // parent 2/1 and work qty 3/4 give 3/2, stock 1/2 + 1/2 gives 1, so the difference is
            // 0.5.
            BigDecimal diffFzQty = MMCUtils.divide(newUnitFz, newUnitFm).subtract(stockUnitQty).setScale(10,
                BigDecimal.ROUND_HALF_UP);
            log.info("getEditDataStock,genStockEditDiffData ," + "materialId = " + materialId + ",i = " + i
                + ",bomWorkStation=" + bomWorkStation.toString() + ",workqtyFz=" + workqtyFz.toString()
                + ",parentQtyFz=" + parentQtyFz.toString() + ",newUnitFz=" + newUnitFz.toString() + ",newUnitFm="
                + newUnitFm.toString() + "i = " + i + ",stockUnitQty=" + stockUnitQty.toString() + ",diffFzQty="
                + diffFzQty.toString());
            List<Map<String, Object>> updateStockList =
                    new ArrayList<>(beforeStockDataList.size() + afterStockDataList.size());
            // After-change entries come first, so they absorb the change before the before-change
            // ones.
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
                    diffFzQty = BigDecimal.ZERO;
                    log.info(
                        "getEditDataStock,genStockEditDiffData," + "xstockMap.containsKey(xStockString) ,xStockString = "
                            + xStockString);
                } else {
                    BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
                    // The entry is marked used before the sign test, so even a zero-difference
                    // entry is consumed by this row and is not offered to later rows or to the
                    // disable pass.
                    usedStockEntryIdSet.add(orderType + "_" + getLongValue(stockDataMap, "stockentry"));
                    // The whole increase goes onto the first unused stock entry, and the
                    // difference is then zeroed. Later entries for this row therefore only reach
                    // the zero-difference branch.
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
                        // When the shortfall covers this entry's whole unit qty, that whole qty is
                        // removed and the rest carries to the next entry. Otherwise only the
                        // remainder is removed and the difference closes. Example: difference -0.8
                        // over two entries of 0.5 gives a "B" row of 0.5, then a "B" row of 0.3.
                        if (diffFzQty.abs().compareTo(stockFz) >= 0) {
                            diffFzQty = diffFzQty.add(stockFz);
                        } else {
                            changeUnitFz = diffFzQty.abs();
                            diffFzQty = BigDecimal.ZERO;
                            // A partial decrease is turned back into a fraction so the row carries
                            // a numerator and denominator like a whole-entry decrease does.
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
            // An increase that no stock entry absorbed becomes a new "C" row copied from the first
            // entry of the full before list. Its key uses "A" plus the new BOM entry ID, so it is
            // generated at most once per xstockMap.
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
            // Rows without a stock entry are never treated as disabled.
            if(stockEntryId.equals(0L)) {
                // 跳过stockEntryId为0的数据
                continue;
            }
            // The key must match the "orderType_id" form used when marking entries used. Here the
            // order type comes from the row itself rather than from a parameter.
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
        List<Map<String, Object>> ppList = new ArrayList<>(16);
        if (!filterStockDataList.isEmpty()) {
            int size = filterStockDataList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> stockData = filterStockDataList.get(i);
                Long stockEntryId = getLongValue(stockData, "stockentry");
                // Only entries not yet claimed under this order type are returned, in their
                // original order.
                if (!usedStockEntryIdSet.contains(orderType + "_" + stockEntryId)) {
                    ppList.add(stockData);
                }
            }
        }
        return ppList;
    }
}
