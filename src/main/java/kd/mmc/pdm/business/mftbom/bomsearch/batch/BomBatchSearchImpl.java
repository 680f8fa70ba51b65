/*
 * Runs a batched BOM lookup chosen by the "querytype" entry of a parameter map: either a forward
 * expansion of one material's BOM or a backward search for the BOMs that use a material or feature
 * type. exec reads the request, calls bomForwardSearch or bomBackSearch, and turns any exception
 * or empty result into a localized message instead of throwing. Each search builds QFilter arrays
 * from the map, hands them to a forward or backward search business object, and adds constant Long
 * "root" columns that identify the request. When "cacheredis" is "true", the DataSet is cached and
 * only a small JSON result (cache id, message, uuid) goes to the distributed cache; otherwise the
 * DataSet is returned inside the JSON.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Holds no per-request state: the only instance field is the distributed cache handle, so one
 * instance is reused for every call.
 */
public class BomBatchSearchImpl{

    private static final Log log = LogFactory.getLog(BomBatchSearchImpl.class);

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static BomBatchSearchImpl impl;

    /**
     * Passed as the isLeaf flag to both search business objects, and compared against "true" in
     * bomForwardSearch.
     */
    private static final String FALSEVALUE = "false";

    /**
     * Region name used to obtain the distributed sessionless cache that stores the result JSON of
     * each request.
     */
    public static final String REDIS_PATCH = "mmc-pdm-bombatchsearch";

    /**
     * Receives, in cache mode only, the JSON result of exec under the key querytype + "_" + uuid.
     */
    DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REDIS_PATCH);



    /**
     * Lazy accessor: the first call creates the instance and every later call returns that same
     * object.
     */
    public static BomBatchSearchImpl getInstance() {

        if (impl == null) {
            impl = new BomBatchSearchImpl();
        }
        return impl;
    }

    /*********按查询类型执行BOM正向展开或反查，需要时将结果写入缓存
     *
     */
    public JSONObject exec(Map<String, Object> paramMap) {

        // The caller's uuid goes back in the result and forms part of the cache key, so the caller
        // can find the stored answer for its own request.
        String uuid = getStringValueFromMap(paramMap, "uuid");

        // Both stay empty on success without caching; a non-empty message marks an empty result or
        // a failure, and a non-empty cacheId marks a cached DataSet.
        String cacheId = "";
        String message = "";
        DataSet dataSet = null;

        // Read once and used twice: to decide whether to cache the DataSet and to choose how the
        // result is handed back.
        boolean isCacheRedis = isCacheRedis(paramMap);

        // Only the two exact querytype values are handled; any other value skips both searches,
        // leaving dataSet null and message and cacheId empty, yet a result is still built and, in
        // cache mode, stored.
        if (isForwardSearch(paramMap)) {

            try {

                dataSet = bomForwardSearch(paramMap);
                // An empty result is reported as a message, not an error, and nothing is cached,
                // so cacheId stays empty.
                if (PlatformUtils.isNullDataSet(dataSet)) {
                    message = ResManager.loadKDString("展开结果为空。", "BomBatchSearchImpl_05",
                            "mmc-pdm-business");
                } else {
                    if (isCacheRedis) {
                        // cacheDataSet closes this DataSet, which is safe here because in cache
                        // mode the DataSet itself is never put into the result.
                        cacheId = cacheDataSet(dataSet);
                    }
                }

            } catch (Exception e) {
                log.error(e);
                String errorMsg = PlatformUtils.getSimpleExceptionString(e);
                message = String.format(
                        ResManager.loadKDString("BOM展开错误:%1$s。", "BomBatchSearchImpl_04",
                                "mmc-pdm-business"),
                        errorMsg);
            }

        } else if (isBackSearch(paramMap)) {

            try {
                dataSet = bomBackSearch(paramMap);
                if (PlatformUtils.isNullDataSet(dataSet)) {
                    message = ResManager.loadKDString("反查结果为空。", "BomBatchSearchImpl_06",
                            "mmc-pdm-business");
                } else {
                    if (isCacheRedis) {
                        cacheId = cacheDataSet(dataSet);
                    }
                }

            } catch (Exception e) {
                log.error(e);
                String errorMsg = PlatformUtils.getSimpleExceptionString(e);
                message = String.format(
                        ResManager.loadKDString("BOM反查错误:%1$s。", "BomBatchSearchImpl_07",
                                "mmc-pdm-business"),
                        errorMsg);
            }
        }

        // Built the same way on success, on an empty result and on failure; only message and
        // cacheId differ.
        JSONObject result = buildReturnJson(message, cacheId, uuid);

        // In cache mode the JSON, without any DataSet, is stored under a key such as
        // "bombatchbacksearch_" + uuid; otherwise the live DataSet is put under "dataset", which
        // only an in-process caller can use.
        if (isCacheRedis) {
            String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
            setRedisCache(queryType + '_' + uuid, result.toJSONString());
        } else {
            result.put("dataset", dataSet);
        }

        return result;
    }

    /**
     * 功能描述: 将DataSet写入缓存并且返回CacheId
     *
     * @param dataSet
     * @return CacheId
     */
    private String cacheDataSet(DataSet dataSet) {
        // Caches the rows with a timeout of 3600000 and returns the id for later lookup; the cache
        // call must come before close, because the source DataSet cannot be read after it is
        // closed.
        CacheHint hint = new CacheHint();
        hint.setTimeout(3600000);
        CachedDataSet cache = dataSet.cache(hint);
        dataSet.close();
        return cache.getCacheId();
    }


    /**
     * 功能描述: 根据bom展开配置,产生 按照用途-BOM类型 排序的MAP
     *
     * @param bomExpandConfigObj
     */
    private Map<String, TreeMap<Integer, Object>> genBomExpandMap(
        DynamicObject bomExpandConfigObj) {
        // Uses only the id of the config object; the result maps each purpose to a TreeMap ordered
        // by its Integer key.
        return BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfigObj.getLong("id"));
    }


    /**
     * 功能描述: 根据参数中的ID，生成BOM展开配置对象
     *
     * @param paramMap 包含bomexpandConfigId
     */
    private DynamicObject genBomExpandConfig(Map<String, Object> paramMap) {

        // Builds a new, unsaved mpdm_bomexpandconfig object that carries only the requested id;
        // nothing else is loaded, so callers may read only its id.
        Long bomExpandConfigId = getLongValueFromMap(paramMap, "bomexpandConfigId");
        DynamicObject bomExpandConfigObj = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        bomExpandConfigObj.set("id", bomExpandConfigId);

        return bomExpandConfigObj;

    }

    /*********BOM正向查询BOM项
     *
     *
     * @throws Exception
     */
    private DataSet bomForwardSearch(Map<String, Object> paramMap) throws Exception {

        // Forward expansion: reads the request, builds the filters, picks one of three data
        // sources, then adds the root columns.
        Long orgId = getLongValueFromMap(paramMap, "orgid");

        DynamicObject bomExpandConfigObj = genBomExpandConfig(paramMap);
        Map<String, TreeMap<Integer, Object>> bomExpandMap = genBomExpandMap(bomExpandConfigObj);

        Long materialId = getLongValueFromMap(paramMap, "materialid");
        Long bomVersionId = getLongValueFromMap(paramMap, "bomversionid");
        Long insteadNumId = getLongValueFromMap(paramMap, "insteadnumid");
        Long wbsId = getLongValueFromMap(paramMap, "wbsid");
        DynamicObject insteadObj = getReplaceNoObj(insteadNumId);

        Long configureCodeId = getLongValueFromMap(paramMap, "configurecodeid");
        String configProperties = getStringValueFromMap(paramMap, "configproperties");
        getBooleanValueFromMap(paramMap, "isenablematerialversion");
        String showType = getStringValueFromMap(paramMap, "showtype");
        boolean isshowlast = getBooleanValueFromMap(paramMap, "isshowlast");

        boolean purchaseExpand = getBooleanValueFromMap(paramMap, "purchaseexpand");
        boolean jumpLevelExpand = getBooleanValueFromMap(paramMap, "jumplevelexpand");
        BigDecimal demandCount = getBigDecimalValueFromMap(paramMap, "demandcount");

        Date searchDate = getDateValueFromMap(paramMap, "searchdate");

        // The version setting taken from the expand map is passed on to the forward search
        // business.
        String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
        int levelCount = getIntValueFromMap(paramMap, "levelcount");

        // Restricts pdm_mftbom rows to the base data visible to the requesting organization.
        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        // The purpose is derived from the material and configured code, and only the BOM types
        // configured for that purpose are allowed by the type filter.
        String purpose = BOMExpandConfigBusiness.getPurPose(materialId, configureCodeId, null);
        Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purpose);
        QFilter material = new QFilter("materialid", "=", materialId);
        QFilter bomType = new QFilter("type", "in", bomTypeSet);
        QFilter version = new QFilter("version", "=", bomVersionId);
        QFilter configCode = new QFilter("configuredcode", "=", configureCodeId);
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");

        // The common filters: status C, enable 1, an entry valid on searchDate (valid date <=
        // searchDate <= invalid date) and the organization filter.
        QFilter[] allDataFilter = {status, enable, effect, invalid, ids};
        // globalDataFilter starts as a copy and is then grown with the type, material and optional
        // version and config-code filters, while allDataFilter keeps only the common filters.
        QFilter[] globalDataFilter = allDataFilter.clone();

        globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, bomType);
        globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, material);

        // A null or 0 version means no version filter, so BOMs of every version of the material
        // can match.
        if ((bomVersionId != null) && (!bomVersionId.equals(0L))) //如果指定版本不为空,需要对版本进行过滤
        {
            globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, version);
        }
        boolean isNullConfigurecode = PlatformUtils.isNullLong(configureCodeId);
        // The configured-code filter is added only when a code is given and configProperties is
        // neither empty nor "1".
        if (!isNullConfigurecode && !"".equals(configProperties) && !"1".equals(configProperties)) //存在配置属性
        {
            globalDataFilter = (QFilter[]) ArrayUtils.add(globalDataFilter, configCode);
        }

        String isLeaf = FALSEVALUE;
        String rondomId = "";

        BomForwardSearchBusiness forwardBusiness = new BomForwardSearchBusiness(isLeaf,
                demandCount, false, bomExpandConfigObj, purchaseExpand,
                purpose, levelCount, jumpLevelExpand);

        // 0 is sent as replaceNo when no replace-number object was loaded.
        long replaceNo = (insteadObj == null) ? 0 : ((Long) insteadObj.getLong("id")).longValue();
        DataSet set;
        // Three paths: a configured code with no matching pdm_mftbom is read from the product
        // config list; a configured code with a match, or no configured code at all, goes to
        // forwardBusiness.getDataSet, logged as order BOM or manufacturing BOM.
        if (!isNullConfigurecode) {
            // isLeaf always holds FALSEVALUE here, so the branch depends only on whether a
            // pdm_mftbom row passes globalDataFilter.
            if ((!"true".equals(isLeaf))
                    && (!(QueryServiceHelper.exists("pdm_mftbom", globalDataFilter)))) {
                List<Long> list = new ArrayList();
                list.add(configureCodeId);

                // The request to the product config list is sent as a JSON string with the
                // configured code as a one-element list.
                JSONObject params = new JSONObject();
                params.put("searchTime", searchDate);
                params.put("isNeedProRoute", Boolean.valueOf(false));
                params.put("model", "model_pdm");
                params.put("configCodeList", list);
                params.put("org", orgId);
                params.put("matId", materialId);
                params.put("wbs", wbsId);

                params.put("bomVer", bomVersionId);
                params.put("replaceNo", Long.valueOf(replaceNo));
                params.put("purchaseExpand", Boolean.valueOf(purchaseExpand));
                params.put("num", demandCount);
                params.put("levelCount", Integer.valueOf(levelCount));
                params.put("jumplevelExpand", Boolean.valueOf(jumpLevelExpand));

                JSONObject retObj = ProductConifgListBusiness.getInstance()
                        .getProdConfigListByFeature(params.toJSONString());


                // The row meta of an empty forward query gives the parsed JSON the same columns as
                // a normal forward expansion.
                RowMeta rowMeta = getRowMeta(forwardBusiness);

                BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
                set = business.parseToDataSetFromJson(rowMeta, retObj, configureCodeId.longValue(), false);

                // Show type "B" merges rows by the business object's show-together columns,
                // summing commonused and ordering by entrymaterialId.
                if ("B".equals(showType)) {
                    String showItems = forwardBusiness.getShowTogeterItems();
                    set = set.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});
                }
                String expandTypeName = String.format(ResManager.loadKDString("配置BOM（配置号：%1$s）。",
                            "BomBatchSearchImpl_02",
                            "mmc-pdm-business"), configureCodeId);

                // Records which path ran, with the filters, search date, replace number,
                // configured code and WBS.
                log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter=" + Arrays.toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()) + ",configureCodeId=" + configureCodeId + ",wbsId=" + wbsId);

            } else {
                set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType,
                        isshowlast, searchDate, insteadObj, rondomId, verConfig, bomVersionId.longValue(), wbsId, true);

                String expandTypeName = ResManager.loadKDString("订单BOM", "BomBatchSearchImpl_01",
                        "mmc-pdm-business");

                log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter=" + Arrays
                        .toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + (
                        (insteadObj == null) ? "0" : insteadObj.getPkValue().toString()));

            }
        } else {
            set = forwardBusiness.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast,
                    searchDate, insteadObj, rondomId, verConfig, bomVersionId.longValue(), wbsId, true);

            String expandTypeName = ResManager.loadKDString("制造BOM", "BomBatchSearchImpl_03",
                    "mmc-pdm-business");

            log.error("--------------BomBatchSearchImpl.bomForwardSearch------query by :" + expandTypeName + ",allDataFilter=" + Arrays.toString(allDataFilter) + ",globalDataFilter=" + Arrays
                    .toString(globalDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + (
                    (insteadObj == null) ? "0" : insteadObj.getPkValue().toString()) + ",wbsId=" + wbsId);

        }



        // Root columns are added only to non-empty sets; each value is a constant expression, e.g.
        // materialId 1001 gives "1001L", so every row of the result has rootmaterialid 1001 and
        // shows which request produced it.
        if ((set != null) && (!set.isEmpty())) //追加根节点字段
        {

            set = set.addFields(new String[]{configureCodeId + "L", materialId + "L",
                    bomVersionId + "L", insteadNumId + "L", wbsId + "L"},
                    new String[]{"rootconfigcode", "rootmaterialid", "rootbomversion",
                            "rootinsteadnum", "rootwbs"});

            // The added columns are then retyped as Long in the row meta by setAddFieldType.
            set = setAddFieldType(set, "bombatchforwardsearch");

        }

        return set;
    }

    /**
     * BOM反查
     *
     * @throws Exception
     */
    private DataSet bomBackSearch(Map<String, Object> paramMap) throws Exception {

        // Backward search: finds the BOMs whose entries use the given material, or the materials
        // of the given feature type.
        Long orgId = getLongValueFromMap(paramMap, "orgid");

        Long materialId = getLongValueFromMap(paramMap, "materialid");
        Long bomVersionId = getLongValueFromMap(paramMap, "bomversionid");
        Long insteadNumId = getLongValueFromMap(paramMap, "insteadnumid");
        Long wbsId = getLongValueFromMap(paramMap, "wbsid");
        DynamicObject insteadObj = getReplaceNoObj(insteadNumId);

        Long featureTypeId = getLongValueFromMap(paramMap, "featuretypeid");
        String showType = getStringValueFromMap(paramMap, "showtype");
        BigDecimal demandCount = getBigDecimalValueFromMap(paramMap, "demandcount");
        Date searchDate = getDateValueFromMap(paramMap, "searchdate");
        DynamicObject bomExpandConfigObj = genBomExpandConfig(paramMap);
        genBomExpandMap(bomExpandConfigObj);

        int levelCount = getIntValueFromMap(paramMap, "levelcount");


        String rondomId = "";

        QFilter ids = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        // Unlike the forward search, the version filter here applies to the entry version field,
        // not the BOM header version.
        QFilter version = new QFilter("entry.entryversion", "=", bomVersionId);

        QFilter effect = new QFilter("entry.entryvaliddate", "<=", searchDate);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", searchDate);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");

        QFilter[] allDataFilter = {status, enable, effect, invalid, ids};

        // matDataFilter gets the common filters plus the version filter; featureDataFilter gets
        // the common filters only, before the material and feature-type filters are added.
        QFilter[] matDataFilter = (QFilter[]) ArrayUtils.add(allDataFilter, version);
        QFilter[] featureDataFilter = allDataFilter.clone();

        String isLeaf = FALSEVALUE;


        BomBackwardSearchBusiness backwardSearchBusiness = new BomBackwardSearchBusiness(isLeaf,
                demandCount, false, levelCount, bomExpandConfigObj);

        QFilter material;
        Set<Long> matIdSet = new HashSet(10);
        Set<Long> featureTypeSet = new HashSet(10);
        // With a material, matIdSet holds that material and the feature types come from it; with
        // only a feature type, matIdSet comes from the feature type and the material filter
        // compares against -1; with neither, the feature-type set stays empty.
        if (!PlatformUtils.isNullLong(materialId)) {
            matIdSet.add(materialId);

            featureTypeSet = backwardSearchBusiness.getFeatureTypeByMat(matIdSet);
            material = new QFilter("entry.entrymaterialid", "in", matIdSet);

            log.error("--------------BomBatchSearchImpl.bomBackSearch------query by material:" + materialId + ",featureTypeSet=" + ((featureTypeSet == null) ? "" : Arrays.toString(featureTypeSet.toArray())));
        } else if (!PlatformUtils.isNullLong(featureTypeId)) {
            matIdSet = backwardSearchBusiness.getFeatureTypeByMat(featureTypeId.longValue());
            featureTypeSet.add(featureTypeId);
            material = new QFilter("entry.entrymaterialid", "=", Long.valueOf(-1L));

            log.error("--------------BomBatchSearchImpl.bomBackSearch------query by featuretype:"
                    + featureTypeId + ",matIdSet=" + ((matIdSet == null) ? "" : Arrays.toString(
                            matIdSet.toArray())));
        } else {
            material = new QFilter("entry.entrymaterialid", "=", Long.valueOf(-1L));
        }

        // In the feature-type path this set is exactly {featureTypeId}; in the material path it is
        // whatever getFeatureTypeByMat returns.
        QFilter featureType = new QFilter("entry.featuretype", "in", featureTypeSet);
        matDataFilter = (QFilter[]) ArrayUtils.add(matDataFilter, material);
        featureDataFilter = (QFilter[]) ArrayUtils.add(featureDataFilter, featureType);

        // Both filter sets and matIdSet go to the backward business, which does the actual search.
        DataSet set = backwardSearchBusiness.getDataSet(allDataFilter, matDataFilter,
                featureDataFilter, showType, false, searchDate, insteadObj, rondomId, true, matIdSet, bomVersionId, wbsId);

        log.error("--------------BomBatchSearchImpl.bomBackSearch------query end,allDataFilter=" + Arrays.toString(allDataFilter) + ",matDataFilter=" + Arrays.toString(matDataFilter) + ",featureDataFilter=" + Arrays.toString(featureDataFilter) + ",searchDate=" + searchDate + ",insteadObj=" + ((insteadObj == null) ? "0" : insteadObj.getPkValue().toString()) + ",matIdSet=" + ((matIdSet == null) ? "" : Arrays.toString(
                matIdSet.toArray())));


        if ((set != null) && (!set.isEmpty())) //追加根节点字段
        {

            // Same root columns as the forward search, except rootfeaturetype takes the place of
            // rootconfigcode.
            set = set.addFields(new String[]{featureTypeId + "L", materialId + "L",
                    bomVersionId + "L", insteadNumId + "L", wbsId + "L"},
                    new String[]{"rootfeaturetype", "rootmaterialid", "rootbomversion",
                            "rootinsteadnum", "rootwbs"});

            set = setAddFieldType(set, "bombatchbacksearch");


        }

        return set;
    }

    /**
     * 重新给增加的字段设置类型
     *
     * @param ds
     * @param expandType
     * @return
     */
    private DataSet setAddFieldType(DataSet ds, String expandType) {

        // Changes the row meta of ds itself and returns the same object; each name in the map must
        // be a column that addFields just created.
        Map<String, DataType> fieldTypeMap = getAddFieldType(expandType);
        for (Map.Entry<String, DataType> fieldTypes : fieldTypeMap.entrySet()) {
            ds.getRowMeta().getField(fieldTypes.getKey()).setDataType(fieldTypes.getValue());
        }

        return ds;

    }

    /**
     * 得到增加的字段类型
     *
     * @param expandType
     * @return
     */
    private Map<String, DataType> getAddFieldType(String expandType) {

        // Four root columns are common to both searches; the search type adds rootconfigcode
        // (forward) or rootfeaturetype (backward), and any other type gets only the four.
        Map<String, DataType> fieldTypeMap = new HashMap(16);
        fieldTypeMap.put("rootmaterialid", DataType.LongType);
        fieldTypeMap.put("rootbomversion", DataType.LongType);
        fieldTypeMap.put("rootinsteadnum", DataType.LongType);
        fieldTypeMap.put("rootwbs", DataType.LongType);

        if ("bombatchforwardsearch".equals(expandType)) {

            fieldTypeMap.put("rootconfigcode", DataType.LongType);

        } else if ("bombatchbacksearch".equals(expandType)) {

            fieldTypeMap.put("rootfeaturetype", DataType.LongType);
        }

        return fieldTypeMap;
    }

    /**
     * Each of these helpers passes the map and key on to the matching PlatformUtils converter.
     */
    private String getStringValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getStringValue(paramMap, fieldNumber);
    }

    private Long getLongValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getLongValue(paramMap, fieldNumber);
    }

    private int getIntValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getIntValue(paramMap, fieldNumber);
    }

    private boolean getBooleanValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getBooleanValue(paramMap, fieldNumber);
    }

    private Date getDateValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getDateValue(paramMap, fieldNumber);
    }

    private BigDecimal getBigDecimalValueFromMap(Map<String, Object> paramMap, String fieldNumber) {
        return PlatformUtils.getBigDecimalValue(paramMap, fieldNumber);

    }

    /**
     * 根据传入字符串，返回一个JSONObject
     *
     * @param message
     * @param cacheId
     * @param uuid
     * @return
     */
    private JSONObject buildReturnJson(String message, String cacheId, String uuid) {
        // The result always has exactly the keys cacheid, message and uuid; exec may add
        // "dataset".
        JSONObject result = new JSONObject(16);

        result.put("cacheid", cacheId);
        result.put("message", message);
        result.put("uuid", uuid);
        return result;
    }

    /**
     * Exact, case-sensitive comparison with the forward type name.
     */
    private boolean isForwardSearch(Map<String, Object> paramMap) {
        String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
        return ((queryType != null) && ("bombatchforwardsearch".equals(queryType)));
    }

    /**
     * Cache mode is on only when "cacheredis" reads as the exact string "true".
     */
    private boolean isCacheRedis(Map<String, Object> paramMap) {
        String queryType = PlatformUtils.getStringValue(paramMap, "cacheredis");
        return ((queryType != null) && ("true".equals(queryType)));
    }

    private boolean isBackSearch(Map<String, Object> paramMap) {
        String queryType = PlatformUtils.getStringValue(paramMap, "querytype");
        return ((queryType != null) && ("bombatchbacksearch".equals(queryType)));
    }

    /**
     * Returns null when PlatformUtils.isNullLong rejects the id; otherwise loads the
     * mpdm_replaceno object through the cache with only its id.
     */
    public DynamicObject getReplaceNoObj(Long insteadId) {
        if (PlatformUtils.isNullLong(insteadId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(insteadId, "mpdm_replaceno", "id");
    }

    /**
     * Loads the expand config with the listed BOM type and auxiliary BOM properties, or returns
     * null when isNullLong rejects the id.
     */
    public DynamicObject getBomExpandConfigObj(Long expandid) {
        if (PlatformUtils.isNullLong(expandid)) {
            return null;
        }
        String selectProperties = "id,number,superbomtype.id,probomtype.id,orderbomtype.id,isopenauxbom,auxbomtype";
        return BusinessDataServiceHelper.loadSingleFromCache(expandid, "mpdm_bomexpandconfig",
                selectProperties);
    }


    /**
     * 查询空结果集，取得正向展开字段的rowMeta
     *
     * @param forwardBusiness
     * @return
     */
    public RowMeta getRowMeta(BomForwardSearchBusiness forwardBusiness) {
        // Builds the forward-search column list and runs it with a filter of id = -1, keeping only
        // the row meta.
        String formNum = "pdm_mftbom";

        // 生成唯一id
        UUID uuid = UUID.randomUUID();
        // A UUID string without its four hyphens gives 32 characters.
        String randomId = uuid.toString().replace("-", "");

        String selectItems = forwardBusiness.getSelectItems("1");
        // Adds the randomId column (the random id concatenated with version) and version again
        // under the alias tmpver.
        selectItems += ",concat('" + randomId + "',version) randomId" + "," + "version tmpver";

        RowMeta meta = null;
        // try-with-resources closes the query DataSet once its row meta has been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "BOMForwardSearchReportPlugin", formNum, selectItems,
                new QFilter[]{new QFilter("id", "=", -1L)},
                null)) {
            meta = dataSet.getRowMeta();
        }
        return meta;

    }

    private void setRedisCache(String keyString, String keyValue) {

        // Stores the JSON string with an expiry value of 1200; a later put with the same querytype
        // and uuid replaces it.
        redisCache.put(keyString, keyValue, 1200);

    }


}
