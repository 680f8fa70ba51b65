package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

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

        int size = bbdList.size();

        // 父单BOM基准用量分子分母
        BigDecimal parentQtyFz = getBigDecimalValue(parentMap, "stockentry.qtynumerator");
        BigDecimal parentQtyFm = getBigDecimalValue(parentMap, "stockentry.qtydenominator");

        // 批量获取生产清单bom条目信息数据
        Set<Long> bomEntryIdSet = getBomEntryIdSetFrombbdList(bbdList);
        // Entries are loaded in one batch. A bbd whose entry is not in the result is skipped
        // entirely.
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);

        // 组织及相关的主键信息
        Long stockId = getLongValue(refStockMap, "id");
        Long orgId = getLongValue(refStockMap, "org");
        String orderType = getStringValue(refStockMap, "ordertype");
        Long parentStockEntryId = getParentStockEntryId(parentMap);
        BigDecimal orderQty = getBigDecimalValue(parentMap, "qty");

        // 父物料备料单ID
        Long pStockEntryId = getLongValue(parentMap, "stockentry");
        Long materialMftId = getLongValue(parentMap, "stockentry.materialid");

        // 物料id对应的备料单id的映射
        Map<Long, Long> pmStockEntryIdMap = new HashMap<>(16);
        // Seeded with the parent row so first-level components link to the existing parent stock
        // entry.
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

            if (bomentry != null) {
                Long materialMasterId = bbd.getMaterilID();
                initBomEntryMaterial(bomentry, materialMasterId, orgId);

                // 工作中心与工作站
                Long bomWorkCenter = bbd.getWorkCenterId();
                Long bomWorkStation = bbd.getWorkStationId();

                // 当前判断备料单是否已经存在
                String existsKeySting =
                    genExistsStockDataKeyString(orderType, stockId, bomEntryId, materialMasterId);

                // The parent stock entry is part of the key, so the same component under two
                // different parents counts as two separate rows.
                existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));

                // 本元素的用量
                BigDecimal workEntryQty = (BigDecimal)bbd.getQtynumerator();
                BigDecimal fm = (BigDecimal)bbd.getQtydenominator();

                Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workEntryQty, fm);

                BigDecimal fz = fraction.getMole();
                // From here fm holds the combined denominator, not the component's own, and fz and
                // fm are the values stored on the new row.
                fm = fraction.getDone();

                // The standard quantity is derived from the parent order quantity and the combined
                // fraction fz/fm.
                BigDecimal standqty = MMCUtils.multiplyAndDivide(orderQty, fz, fm);

                if (existsSet.contains(existsKeySting)) {
                    List<Map<String, Object>> childStockEntryList = childStockListMap.get(existsKeySting);

                    // 需要判断差异，供后续差异处理
                    Fraction diffFraction = getDiffFractionByList(childStockEntryList, fraction);

                    // Quantities are updated only when the combined fraction differs and matching
                    // rows were loaded. existsSet can hold the key while childStockListMap has no
                    // list for it; that case falls to the else branch and is only logged.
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

                    // Copied so the header fields of the reference row carry over without changing
                    // refStockMap, which is reused for every component.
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

                    // The id is generated here, before anything is saved, because child rows built
                    // later in this loop need it as their parent link.
                    dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));
                    // The parent link is read from the map as rows are built. A row whose parent
                    // material has not appeared earlier in bbdList gets null here, so bbdList must
                    // list each parent before its children.
                    dataMap.put("stockentry.pstockentryid", pmStockEntryIdMap.get(parentMaterialMftId));
                    // Register this new row so deeper components that point at this material link
                    // to it. A later row with the same material replaces the entry.
                    pmStockEntryIdMap.put(getLongValue(dataMap, "stockentry.materialid"),
                        getLongValue(dataMap, "stockentry"));

                    thisAddStockDataList.add(dataMap);
                }
            }
        }

        if (!thisAddStockDataList.isEmpty()) {

            // Second pass over the new rows: a row whose key is already in xStockMap is only
            // logged and never reaches addStockDataList.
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

    private boolean isConfigureMaterial(Long materialId) {
        // A null or empty id is treated as not configured, with no lookup.
        if (PlatformUtils.isNullLong(materialId)) {
            return false;
        }
        DynamicObject material = MaterialQueryHelper.getDataCacheByID(materialId);
        String configproperties =
            material.getString("configproperties") == null ? "" : material.getString("configproperties");
        // Only the property values "2" and "3" count as configured. A missing value is read as "",
        // so it is not configured.
        return "2".equals(configproperties) || "3".equals(configproperties);
    }

    private Long getConfigureCode(Map<String, Object> dataMap, DynamicObject bomentry) {

        Long materialMaster = bomentry.getLong("entrymaterialid");
        if (isConfigureMaterial(materialMaster)) {
            // Configured materials take the header configured code copied from the stock row; all
            // others keep the BOM entry's own code.
            return getLongValue(dataMap, "configuredcode");
        }

        return getLongId(bomentry, "entryconfiguredcode");
    }

    private void setAddStockMapValue(Map<String, Object> dataMap, DynamicObject bomentry, BigDecimal fz, BigDecimal fm,
        BigDecimal standqty, String qtyType, Long bomWorkCenter, Long bomWorkStation, Long sameBatchId) {

        // This reads "org" from dataMap, so the header fields must already be copied in before
        // this call.
        dataMap.put("stockentry.materialid", getMateriaMftByMasterId(getLongValue(dataMap, "org"), bomentry));
        dataMap.put("stockentry.materielmasterid", getLongId(bomentry, "entrymaterialid"));
        dataMap.put("stockentry.entryconfiguredcode", getConfigureCode(dataMap, bomentry));
        dataMap.put("stockentry.qtynumerator", fz);
        dataMap.put("stockentry.qtydenominator", fm);
        dataMap.put("stockentry.materialunitid", getLongId(bomentry, "entryunit"));
        dataMap.put("stockentry.qtytype", qtyType);
        dataMap.put("stockentry.standqty", standqty);
        // Nothing has been issued yet, so the demand and unissued quantities both start at the
        // standard quantity and the issued quantity is zero.
        dataMap.put("stockentry.demandqty", standqty);
        dataMap.put("stockentry.actissueqty", BigDecimal.ZERO);
        dataMap.put("stockentry.unissueqty", standqty);
        dataMap.put("stockentry.childbomid", bomentry.getLong("bomid"));
        dataMap.put("stockentry.bomentryid", bomentry.getLong("entryid"));
        dataMap.put("stockentry.isjumplevel", bomentry.getBoolean("entryisjumplevel"));

        // When bbd has no work center or station, any value copied from the reference row stays in
        // place.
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

        QFilter qFilter = new QFilter("stockentry.bomentryid", "in", mftBomEntryIdSet);

        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }
        qFilter.and(getCommonQuery(filterObject));

        String stockEntityNumber = (String)filterObject.getDynamicObject("objectentity").getPkValue();

        Set<String> filterExtFieldSet = getMatchFieldSet(filterObject, stockEntityNumber);

        DataSet mftstockDataSet = getMftStockDataSet(qFilter, stockEntityNumber, filterExtFieldSet);

        // The data set is parsed into maps first so it can be closed before the method returns.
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

        QFilter qFilter = new QFilter("stockentry.childbomid", "in", childBomIdSet);
        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }

        List<Map<String, Object>> stockDataList = new ArrayList<>(64);

        qFilter.and(getCommonQuery(filterObject));

        String stockEntityNumber = (String)filterObject.getDynamicObject("objectentity").getPkValue();

        // Matching entry ids are resolved first and then queried in batches, so no single IN
        // filter has to hold every id.
        List<Long> stockEntryIdList = transIdQFilter(qFilter, stockEntityNumber);

        List<List<Long>> splits = splitIdData(stockEntryIdList);

        // With no matches the method returns an empty list, never null.
        if (!splits.isEmpty()) {

            Set<String> filterExtFieldSet = getMatchFieldSet(filterObject, stockEntityNumber);

            for (List<Long> list : splits) {
                if (list != null && !list.isEmpty()) {

                    QFilter filters = new QFilter("stockentry.id", "in", list.toArray());
                    // step 02 : get stock dynamic data set;

                    DataSet mftstockDataSet = getMftStockDataSet(filters, stockEntityNumber, filterExtFieldSet);

                    if (mftstockDataSet != null) {
                        // Each batch's data set is closed after it is parsed, so only one is open
                        // at a time.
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

        // The tag is quoted so that addField adds it as a string constant in the column
        // "ordertype" rather than reading it as a field name.
        String orderType = "'" + getMftStockTag(stockEntityNumber) + "'";

        mftstockDataSet = mftstockDataSet.addField(orderType, "ordertype");
        long enddate = System.currentTimeMillis() - startTime;

        log.info("queryMftStockDataSet,cost:" + enddate + "ms,stockEntityNumber=" + stockEntityNumber
            + ",selectProperties=" + selectProperties + ",qFilter=" + qFilter.toString());

        return mftstockDataSet;
    }

    private String getMftStockTag(String stockEntityNumber) {
        // Only pom_mftstock is tagged "A". Every other entity becomes "B", which getMftStockData
        // maps back to om_mftstock.
        return ("pom_mftstock".equals(stockEntityNumber)) ? "A" : "B";
    }

    private List<Map<String, Object>> getMftStockDataByParent(Long stockId, String orderType, Long pStockEntryId) {

        QFilter qFilter = new QFilter("id", "=", stockId);
        // Without a parent entry id, every row of the stock bill is returned.
        if (!PlatformUtils.isNullLong(pStockEntryId)) {
            qFilter.and(new QFilter("stockentry.pstockentryid", "=", pStockEntryId));
        }

        return getMftStockData(qFilter, orderType);
    }

    private List<Map<String, Object>> getMftStockData(QFilter qFilter, String orderType) {
        DataSet ds = null;
        if ("A".equals(orderType)) {
            // No extension fields are passed, so only the base field list is selected.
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
        // A set is used so extension fields that repeat base fields are selected only once. Set
        // iteration order, and so the select column order, is not fixed. Keys read elsewhere, such
        // as stockentry.bomentryid, stockentry.materielmasterid and stockentry.pstockentryid, must
        // stay in this list.
        Set<String> queryFieldSet = new HashSet<>(64);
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
        // The class name prefix keeps these query keys distinct from keys built by other classes.
        return GetEcoEffectOrderBusiness.class.getName() + "_" + paramString;
    }

    private String getEcoBomEntryDataSelectProperties(Set<String> filterExtFieldSet) {

        Set<String> fields = getECNEntryFields(filterExtFieldSet);

        return genStringBySet(fields);

    }

    private Set<String> getECNEntryFields(Set<String> filterExtFieldSet) {
        // A set is used so that extension fields duplicating base fields are selected only once.
        Set<String> queryFieldSet = new HashSet<>(64);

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

}
