/*
 * Collects the demand records touched by an engineering change and caches them for the later
 * estimate steps. doWork reads the change-order entry ids and a parent-query flag from the cache,
 * keyed by the run's context id. fetchDataBySetId then queries each enabled demand source of the
 * plan program, filtered by organization, entry ids and a creation-time window, and unions the
 * results into one DataSet. Each row becomes one JSON record per material: either the row's own
 * material or every material that getFeatureMaterial finds for its feature type. Records are
 * grouped under a row key, and the material ids, the key set and each key's record list are
 * written back to the cache.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 影响范围获取需求
 */
public class EcoEffectRangeGetRequireData extends EcoEstimateBaseStep {

    private static final Log log = LogFactory.getLog(EcoEffectRangeGetRequireData.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        super.doWork(env, stepIdx);
        try{
            // Counts accepted demand rows, not materials or records; a row that expands into three
            // materials adds one.
            int dataAmount = 0;
            DynamicObject planProgram = this.getPlanProgram();
            String ecoBomEntryIds = this.getCacheValue(EstimateUtils.genRedisEcoBomEntryIdKey(env.getCtxId()));
            String ecoBomCopEntryIds = this.getCacheValue(EstimateUtils.genRedisEcoBomCopEntryIdKey(env.getCtxId()));
            String ecnPEntryIds = this.getCacheValue(EstimateUtils.genRedisEcnPEntryIdKey(env.getCtxId()));
            String isParentQuerys = this.getCacheValue(EstimateUtils.genRedisIsParentQueryKey(env.getCtxId()));
            Set<Long> ecoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(ecoBomEntryIds);
            Set<Long> ecoBomCopEntryIdSet = PlatformUtils.ParseStringToLongSet(ecoBomCopEntryIds);
            Set<Long> ecoPEntryIdSet = PlatformUtils.ParseStringToLongSet(ecnPEntryIds);
            // Only the exact cached string "true" turns parent query on; a missing or different
            // value means false.
            boolean isParentQuery = "true".equals(isParentQuerys);
            // Without parent query, BOM entry or substitute entry ids are required because only
            // type A sources use them; plan entry ids alone are not enough. With parent query,
            // type A sources are dropped in fetchDataBySetId, so the check does not apply.
            if (!isParentQuery && PlatformUtils.isNullSet(ecoBomEntryIdSet) && PlatformUtils.isNullSet(ecoBomCopEntryIdSet)) {
                return ResManager.loadKDString("未在Redis缓存中找到工程变更单分录数据。", "EcoEffectRangeGetRequireData_0", "mmc-pdm-business");
            }
            DataSet dataSet = fetchDataBySetId(planProgram, ecoBomEntryIdSet, ecoBomCopEntryIdSet, ecoPEntryIdSet, isParentQuery);
            // Null means no enabled demand source remained, or every type A source was skipped
            // because its id set was empty.
            if (dataSet == null) {
                return ResManager.loadKDString("未找到需求数据。", "EcoEffectRangeGetRequireData_1", "mmc-pdm-business");
            }
            dataSet = this.formatEntryEntity(dataSet);
            //保存物料ID
            Set<Long> materialIdSet = new HashSet<>(128);
            Set<String> rsSet=new HashSet<>(128);
            JSONObject reqObject = new JSONObject();
            RowMeta rowMeta = dataSet.getRowMeta();
            // Captured once; every record copies all of these columns, including those that one
            // source filled with nulls during the union.
            String[] fieldNames = rowMeta.getFieldNames();
            //字段判断！
            Set<String> fieldNameSet=new HashSet<>(Arrays.asList(fieldNames));
            //获取影响范围需求数据-缓存key字段
            String[] keyFieldNames = this.getRequireCacheRedisKeyField(planProgram);
            // Lives only for this call, so each feature type and organization pair is queried at
            // most once per run.
            Map<String, Set<Long>> featureMaterialCacheMap = new HashMap<>(16);
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                // Rows without a bill date are dropped before they are counted.
                if(row.getDate("billdate") == null){
                    continue;
                }
                //获取特征属性对应物料
                Long featureType = 0L;
                // The featuretype column is read only when some source provides it; otherwise
                // featureType stays 0 and the row's own material is used.
                if(fieldNameSet.contains("featuretype")){
                    featureType = row.getLong("featuretype");
                }
                Long orgId = row.getLong("productionorgunit");
                Set<Long> fmIdSet = new HashSet<>(16);
                if(!PlatformUtils.isNullLong(featureType)){
                    fmIdSet = getFeatureMaterial(featureType, orgId, featureMaterialCacheMap);
                }else{
                    //移动生产订单没有特征 -直接取需求物料
                    fmIdSet.add(row.getLong("material"));
                }
                // An empty set means the feature type matched no enabled, status C configuration
                // scheme for the org; the row is logged and not counted.
                if(fmIdSet.isEmpty()){
                    log.info("---------EcoEffectRangeGetRequireData not find material -------------row:"+row.toString());
                    continue;
                }
                for (Long materialId : fmIdSet) {
                    //构造缓存key 并保存数据
                    String cacheKeyString = this.getRowKeyString(row, keyFieldNames, materialId);
                    JSONObject dataObject = new JSONObject();
                    for (int keySize = 0; keySize < fieldNames.length; keySize++) {
                        String fieldName = fieldNames[keySize];
                        Object value = row.get(fieldName);
                        dataObject.put(fieldName, value);
                    }
                    // Every record starts with exception type A and empty info. The material
                    // column copied from the row is then overwritten with the expanded material
                    // id.
                    dataObject.put("exceptiontype", "A");
                    dataObject.put("exceptioninfo", "");
                    dataObject.put("material", materialId);
                    dataObject.put("supandreqkey",cacheKeyString);
                    // Appends to the key's existing array if there is one, which groups duplicates
                    // under the same key.
                    JSONArray list = reqObject.getJSONArray(cacheKeyString);
                    if (list == null) {
                        list = new JSONArray();
                    }
                    list.add(dataObject);
                    reqObject.put(cacheKeyString, list);
                    rsSet.add(cacheKeyString);
                }
                materialIdSet.addAll(fmIdSet);
                dataAmount++;
            }
            dataSet.close();
            int redisTimeLong = this.getRedisTimeLong();
            //缓存保存物料数据
            this.setCacheValue(env, getMaterialIdCacheString(), materialIdSet.toString(), redisTimeLong);
            //缓存保存需求供应关键字数据
            this.setCacheValue(env, getReqSupCacheString(), rsSet.toString(), redisTimeLong);
            //缓存保存需求明细数据
            for (String cacheKeyString : rsSet) {
                JSONArray list = reqObject.getJSONArray(cacheKeyString);
                // Every key in rsSet was added together with at least one record, so this check
                // only guards against empty writes.
                if (list != null && !list.isEmpty()) {
                    this.setCacheValue(env, getRequireCacheString(cacheKeyString), list.toJSONString(), redisTimeLong);
                }
            }
            updateLogCount(stepIdx, dataAmount);
            // For example, five accepted rows that resolve to three distinct materials report five
            // demands and three materials.
            String resultStr = String.format(ResManager.loadKDString("需求%1$s条，物料数%2$s条。", "EcoEffectRangeGetRequireData_2", "mmc-pdm-business"), dataAmount, materialIdSet.size());
            return resultStr;
        } catch (Exception e){
            log.error(e);
            //发生错误清理缓存数据。
            this.clearCacheValue(env);
            throw e;
        }
    }

    /**
     * 是否替代料查询
     * @param materialField 物料字段
     * @return boolean
     */
    private boolean isCopQuery(String materialField) {
        // Compares case-insensitively with the substitute-material path; a match makes a type A
        // source filter by substitute entry ids instead of BOM entry ids.
        return "pentry.ecobomdata.copentry.copentrymaterialid".equalsIgnoreCase(materialField);
    }

    /**
     * 根据分录ID获取需求类单据源数据
     *
     * @param planProgram      计划方案
     * @param ecoBomEntryIdSet 工程变更单BOM分录
     * @param ecoBomCopEntryIdSet 工程变更替代料明细ID
     * @param ecoPEntryIdSet 工程变更单计划分录ID
     * @param isParentQuery    是否是父项查子项
     * @return 需求数据源
     */
    private DataSet fetchDataBySetId(DynamicObject planProgram, Set<Long> ecoBomEntryIdSet,
                                     Set<Long> ecoBomCopEntryIdSet,
                                     Set<Long> ecoPEntryIdSet, boolean isParentQuery) {
        DataSet dataSet = null;
        DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("entryentity");
        List<Long> modelIds = new ArrayList<>(16);

        Map<Long,String> rsTypeMap=new HashMap<>(16);
        // Only entries flagged entryismrpoperat are used, and each contributes its registered
        // resource id as a model id.
        for (DynamicObject entry : collection) {
            if (!entry.getBoolean("entryismrpoperat")) continue;
            Long rsId = entry.getLong("resourceregister.id");
            String demandType = entry.getString("entrydemandtype");
            // Parent query leaves out type A sources, which are the ones that use the BOM entry
            // ids.
            if(isParentQuery&&"A".equals(demandType)){
                //父项查子项，无需A
                continue;
            }
            rsTypeMap.put(rsId,demandType);
            modelIds.add(rsId);
        }
        // Returns null when no source is left; doWork treats that as no demand data.
        if (modelIds.isEmpty()) return dataSet;
        //计划跨度
        int planOutLookDay = this.getPlanOutLook(planProgram);
        //取需求的空窗期
        int supplyDelayPeriod = this.getRequireDelayPeriod(planProgram);
        Set<Long> demandOrgs = this.getRequirorgs(planProgram);

        Date currentDate = new Date();
        Date toDate = PlatformUtils.addDay(currentDate, planOutLookDay);
        // For example, an outlook of 30 and a delay of 7 give a window from seven days before now
        // to thirty days after.
        Date fromDate = PlatformUtils.addDay(currentDate, 0 - supplyDelayPeriod);
        //数据源和物料字段对应关系
        Map<Long, String> srcMaterialFieldMap = getMaterialSrcFieldMap(modelIds);

        for (Long modelId : modelIds) {
            String getDataType=rsTypeMap.get(modelId);
            // An empty demand type is treated as A.
            if(StringUtils.isEmpty(getDataType)){
                //兼容默认值
                getDataType="A";
            }
            String materialField = srcMaterialFieldMap.get(modelId);
            QFilter qfilter = new QFilter("org", "in", demandOrgs);
            if("A".equals(getDataType)){
                if (isCopQuery(materialField)) {
                    // A source whose id set is empty is skipped rather than queried, so it adds
                    // nothing to the union.
                    if (ecoBomCopEntryIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter.and(new QFilter("pentry.ecobomdata.copentry.id", "in", ecoBomCopEntryIdSet));
                } else {
                    if (ecoBomEntryIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter.and(new QFilter("pentry.ecobomdata.entry.id", "in", ecoBomEntryIdSet));
                }
            }else if("B".equals(getDataType)){
                //新增计划分录ID
                qfilter.and(new QFilter("pentry.id", "in", ecoPEntryIdSet));
            }
            //取单时间范围
            if (!"1".equals(planProgram.getString("outofdate"))) {
                qfilter.and(new QFilter("createtime", ">=", fromDate));
                qfilter.and(new QFilter("createtime", "<=", toDate));
            }
            DataSet dsItem=null;
            dsItem = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, qfilter);
            //数据源
            dsItem = dsItem.addField("cast ("+modelId+" as long) ", "srcdatasource");
            dsItem.print(true);
            //取数据类型 A：经ECO发起，B：经ECO计划发起;C：ECO外发起
            dsItem = dsItem.addField("'"+getDataType+"'", "getdatatype");
            if (dataSet == null) {
                dataSet = dsItem;
            } else {
                //解决合并时字段不一致问题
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
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }
                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }
        }
        return dataSet;
    }


    /**
     * 获取特征对应物料
     * @param featureTypeId 特征ID
     * @param orgId 组织ID
     * @param featureMaterialCacheMap 特征物料缓存
     * @return 物料ID集合
     */
    private Set<Long> getFeatureMaterial(Long featureTypeId, Long orgId, Map<String, Set<Long>> featureMaterialCacheMap) {
        // The cache key joins feature and org, for example "12_34".
        String keyString=featureTypeId + "_" + orgId;
        if(featureMaterialCacheMap.containsKey(keyString)){
            return featureMaterialCacheMap.get(keyString);
        }
        Set<Long> materialIdSet = new HashSet<>(16);
        String  selectProperties="masterid";
        // Selects the masterid of configuration schemes with this feature type that are enabled
        // ("1"), have status C and pass the org's base-data filter.
        QFilter filter = new QFilter("featureinfo.featuretype", "=", featureTypeId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        //组织过滤
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", orgId));
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                EcoEstimateGetSupplyData.class.getName() + "_getFeatureMaterial",
                "pdm_proconfigscheme",
                selectProperties,
                new QFilter[]{filter}, "")){
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long materialId = arow.getLong("masterid");
                materialIdSet.add(materialId);
            }
        }
        // Empty results are cached too, so a feature with no materials is not queried again;
        // callers receive the cached set itself.
        featureMaterialCacheMap.put(keyString,materialIdSet);
        return materialIdSet;
    }
}
