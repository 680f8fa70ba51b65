/*
 * Looks up unit conversion records and turns their numerator and denominator into a rate.
 * getAllCommonConvertRule loads bd_measureunitconv rows keyed "source-target". The public
 * getMultiTypeUnit fills a caller-owned map from bd_multimeasureunit, keyed "material-unit", on
 * the first load and only reads it afterwards. convert divides the two numbers of either kind of
 * record.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 单位换算公共方法类
 * 
 *
 */
public class BomUnitConvertBusiness {

    /**
     * 分数转化公共方法（unitObj为空时，直接返回默认值）
     * 
     * @param unitObj <br>
     *            含分子(numerator)和分母(denominator)的换算信息
     * @param covertData <br>
     *            默认值
     * @param isBackWard <br>
     *            是否反向转换
     * @return 换算率
     */
    public BigDecimal convert(DynamicObject unitObj, BigDecimal covertData, boolean isBackWard) {
        BigDecimal retData = covertData;
        // covertData is returned only when there is no record; otherwise it plays no part in the
        // result.
        if (unitObj == null) {
            return covertData;
        }
        BigDecimal denominator = unitObj.getBigDecimal("denominator");
        BigDecimal numerator = unitObj.getBigDecimal("numerator");
        // The forward rate is numerator over denominator, and isBackWard inverts it. For example,
        // numerator 12 and denominator 1 give 12 forward and 1/12 backward.
        retData = MMCUtils.divide(numerator, denominator);
        if (isBackWard) {
            retData = MMCUtils.divide(denominator, numerator);
        }
        return retData;
    }

    // 是否为空集合 null,不存在return true
    private boolean isNullSet(Set<Long> set) {
        return set == null || set.isEmpty();
    }

    /**
     * 获取物料多类型转换单位(bd_multimeasureunit)
     * 
     * @param materialIdSet <br>
     *            物料集合
     * @param unitSet <br>
     *            单位集合
     * @param unitMap <br>
     *            存放结果的集合，key为 物料id-单位id
     * @return unitMap
     */
    private Map<String, DynamicObject> getMultiTypeUnit(Set<Long> materialIdSet, Set<Long> unitSet,
            Map<String, DynamicObject> unitMap) {
        if (isNullSet(materialIdSet) || isNullSet(unitSet)) {
            // 物料或单位为空时不查询
            return unitMap;
        }
        String fields = "materialid,measureunitid,denominator,numerator";
        QFilter filter1 = new QFilter("measureunitid", "in", unitSet);
        // Only conversion type "1" records are loaded.
        QFilter filter2 = new QFilter("converttype", "=", "1");
        QFilter filter3 = new QFilter("materialid", "in", materialIdSet);
        DynamicObjectCollection col = QueryServiceHelper.query("bd_multimeasureunit", fields,
                new QFilter[] { filter3, filter1, filter2 });
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            long matId = obj.getLong("materialid");
            long unitId = obj.getLong("measureunitid");
            // A later row with the same material-unit key overwrites an earlier one.
            String dataKey = matId + "-" + unitId;
            unitMap.put(dataKey, obj);
        }
        return unitMap;
    }

    /**
     * 获取物料多类型转换单位(bd_multimeasureunit)
     * 
     * @param materialKeys <br>
     *            物料，从形同key的Map中获取数据
     * @param isFirstLoad <br>
     *            是否是首次运行，true 则走获取所有转换信息逻辑
     * @param dataMap <br>
     *            数据集合，从中获取数据
     * @param materialIdSet <br>
     *            需要加载多类型的物料信息
     * @param unitSet <br>
     *            多类型所使用的单位信息
     * @return DynamicObject <br>
     *         从bd_multimeasureunit中获取转换信息
     */
    public DynamicObject getMultiTypeUnit(String materialKeys, boolean isFirstLoad, Map<String, DynamicObject> dataMap,
            Set<Long> materialIdSet, Set<Long> unitSet) {
        // With isFirstLoad true, dataMap is filled in place. Later calls with false read the same
        // map without querying, so callers must keep passing that map and use keys formatted as
        // "materialId-unitId".
        if (isFirstLoad) {
            getMultiTypeUnit(materialIdSet, unitSet, dataMap);
        }
        return dataMap.get(materialKeys);
    }

    /**
     * 查询单位换算的公共方法（可使用分子/分母，结合denominator与numerator灵活转换）
     * <p>
     * bd_measureunitconv 基本单位换算表
     * 
     * @param unitSet <br>
     *            单位集合
     * @return <源单位id-目标单位id, 换算信息>
     */
    public Map<String, DynamicObject> getAllCommonConvertRule(Set<Long> unitSet) {
        if (isNullSet(unitSet)) {
            return new HashMap<>(2);
        }
        Map<String, DynamicObject> retMap = new HashMap<>(unitSet.size());
        QFilter filterA = new QFilter("srcmuid", "in", unitSet);
        QFilter filterB = new QFilter("desmuid", "in", unitSet);
        String fields = "srcmuid,denominator,desmuid,numerator";
        DynamicObjectCollection objCol = QueryServiceHelper.query("bd_measureunitconv", fields,
                new QFilter[] { filterA.or(filterB) });
        for (int i = 0; i < objCol.size(); i++) {
            DynamicObject obj = objCol.get(i);
            long srcmuid = obj.getLong("srcmuid");
            long desmuid = obj.getLong("desmuid");

            // Keys depend on direction: "a-b" and "b-a" are different entries. A caller holding
            // only one direction can use convert with isBackWard to get the reverse.
            String dataKey = srcmuid + "-" + desmuid;
            retMap.put(dataKey, obj);
        }
        return retMap;
    }

}
