/*
 * Reads a JSON request, loads the product configuration list headers whose masterconfigcode is in
 * the given list, and collects their features and feature values keyed by header id. For each
 * header row, dealJsonData looks up an approved configuration plan by head material and creating
 * organisation, finds a super BOM, and expands it with ParseFeatureListToMatListBusiness. Each
 * config code gets an entry with a status, an error message, a stack trace and, on success, a
 * treeentryentity array. getProdConfigListByFeature wraps these entries in an outer status, data
 * and msg object, and can replace the data with cache keys.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;

/**
 * 产品配置清单的层级展开
 *
 */
public class ProductConifgListBusiness extends ProductConfigCommonBusiness {
    private static final Log logger = LogFactory.getLog(ProductConifgListBusiness.class);
    private static ProductConifgListBusiness productConifgListBusiness;

    /**
     * Builds one shared instance the first time it is called; every later call returns that same
     * object.
     */
    public static ProductConifgListBusiness getInstance() {
        if (productConifgListBusiness == null) {
            productConifgListBusiness =
                new ProductConifgListBusiness();
        }
        return productConifgListBusiness;
    }

    /**
     * 返回空的结果对象
     * @param configCodeList  配置清单ID集合
     * @return JSONObject
     */
    public JSONObject getJsonProdConfigList(List<Long> configCodeList) {
        JSONObject res = new JSONObject();
        return res;
    }

    /**
     * 根据配置号查询产品配置清单接口
     * @param params
     * params.searchTime  查询时间
     * params.isNeedProRoute  是否需要工序信息
     * params.model  用量模式，model_pom 时数量按1处理
     * params.matId  物料ID
     * params.bomVer  BOM版本号  
     * params.num  计划生产数量
     * params.wbs   项目id
     * params.configCodeList 配置号IDList
     * params.org  组织ID
     * params.bomId  bomId
     * params.levelCount  层级深度
     * params.jumplevelExpand  是否跳层结构展开
     * params.workCenter  工作中心ID
     * params.replaceNo 替换号
     * @return JSONObject
    */
    public JSONObject getProdConfigListByFeature(String params) {
        String logMsg =
            String.format(ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProductConifgListBusiness_13",
                "mmc-pdm-business", new Object[0]), params);
        logger.info(logMsg);
        JSONObject res = new JSONObject();
        try {
            JSONObject paramsJson = JSONObject.parseObject(params);
            Date dateTime = paramsJson.getDate("searchTime");
            // isNeedProRoute and configCodeList must be present: a missing flag fails when it is
            // unboxed, and a missing list fails on toString(), and the outer catch turns either
            // into a KDBizException.
            boolean isNeedProRoute = paramsJson.getBoolean("isNeedProRoute");
            String model = paramsJson.getString("model");
            String matIdStr = paramsJson.getString("matId");
            String bomVer = paramsJson.getString("bomVer");
            BigDecimal num = paramsJson.getBigDecimal("num");
            List<Long> configCodeList =
                JSONObject.parseArray(paramsJson.get("configCodeList").toString(), Long.class);
            String orgId = paramsJson.getString("org"); // 查询组织
            String bomId = paramsJson.getString("bomId");
            // replaceNo and wbs default to 0 when the key is absent or null.
            long replaceNo = paramsJson.get("replaceNo") == null ? 0 : paramsJson.getLong("replaceNo");
            long wbsId = paramsJson.get("wbs") == null ? 0 : paramsJson.getLong("wbs");// 项目id
            String workCenter = paramsJson.getString("workCenter"); // 工作中心
            // 采购是否需要展开成品料（带默认值）
            boolean purchaseExpand = true;
            if (paramsJson.containsKey("purchaseExpand")) {
                purchaseExpand = paramsJson.getBoolean("purchaseExpand");
            }
            boolean jumplevelExpand = false;
            if (paramsJson.containsKey("jumplevelExpand")) {
                jumplevelExpand = paramsJson.getBoolean("jumplevelExpand");
            }
            int levelCount = 30;
            if (paramsJson.containsKey("levelCount")) {
                levelCount = paramsJson.getIntValue("levelCount");
            }
            // 数据是否缓存到redis
            boolean isCacheRedis = false;
            if (paramsJson.containsKey("cacheRedis")) {
                isCacheRedis = paramsJson.getBoolean("cacheRedis");
            }
            Date searchTime = dateTime;
            // compareTo ignores scale, so a num of "0.00" counts as zero; a missing or zero num,
            // or model_pom mode, makes the quantity 1.
            if ("model_pom".equals(model) || null == num || BigDecimal.ZERO.compareTo(num) == 0) {
                num = BigDecimal.ONE;
            }
            // -1 stands for no requested material; dealJsonData then uses each row's own head
            // material.
            long matId = -1L;
            if (matIdStr != null && !"".equals(matIdStr)) {
                matId = Long.parseLong(matIdStr);
            }
            QFilter configCode = new QFilter("masterconfigcode", "in", configCodeList);

            // 查询配置清单
            DataSet proConfigListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pdm_productconfigure", ParseFeatureListToMatListBusiness.getHeadFields(),
                new QFilter[] {configCode}, "id");
            // dealJsonData walks this copy, not the set handed to initProConfigData, and the copy
            // is closed in the finally block below.
            DataSet proConfigListDataSet = proConfigListDs.copy();
            // 配置清单ID集合
            Set<Long> proConfigListIdSet = new HashSet<>(configCodeList.size());
            // 配置清单物料对应的创建组织
            Map<Long, Set<Long>> materialOrgMap = new HashMap<>(16);

            // 初始化配置清单数据
            initProConfigData(proConfigListDs, proConfigListIdSet, materialOrgMap);

            Map<Long, List<Map<String, Object>>> featureMap = new HashMap<>(16);
            Map<Long, List<Map<String, Object>>> featureValMap = new HashMap<>(16);

            // With no header ids the feature maps stay empty. Both maps are keyed by header id,
            // matching featureMap.get(row.getLong("id")) in dealJsonData.
            if (!proConfigListIdSet.isEmpty()) {
                DataSet featureDataSet = getFeatureDataSet(proConfigListIdSet);
                DataSet featureValDataSet = getFeatureValueDataSet(proConfigListIdSet);
                // 配置清单对应特征
                featureMap = getProComfigFeature(featureDataSet);
                // 配置清单对应特征值
                featureValMap = getProComfigFeature(featureValDataSet);
            }

            JSONObject resJson = null;
            try {
                resJson = dealJsonData(proConfigListDataSet, "featureCheck", searchTime, isNeedProRoute,
                    matId, model, bomVer, num, workCenter, purchaseExpand, featureMap, featureValMap,
                    materialOrgMap, bomId, orgId, replaceNo, levelCount, jumplevelExpand, wbsId);
            } catch (Exception e) {
                logger.error(e);
                throw e;
            } finally {
                proConfigListDataSet.close();
            }

            // The outer status is success whenever any config code has an entry, even if some
            // entries are themselves marked failed.
            if (resJson != null && !resJson.isEmpty()) {
                res.put("status", "success");
                res.put("data", resJson);
                res.put("msg", ResManager.loadKDString("查询成功", "ProductConifgListBusiness_2",
                    "mmc-pdm-business", new Object[0]));
                // When caching is requested, data holds only the cache key list and path instead
                // of the entries.
                if (isCacheRedis) {
                    // 查询成功的数据缓存
                    List<String> configIdKeyList = cacheRedisValue(resJson, paramsJson);
                    JSONObject ret = new JSONObject();
                    ret.put("configIdKeyList", configIdKeyList);
                    ret.put("redisCachePath", getRedisPath());
                    res.put("data", ret);
                }
            } else {
                res.put("status", "failed");
                res.put("data", new JSONObject());
                res.put("msg",
                    ResManager.loadKDString("查询结果为空，请检查配置号或查询时间。",
                        "ProductConifgListBusiness_1", "mmc-pdm-business", new Object[0]));
            }
        } catch (Exception e) {
            // The failure is rethrown as a KDBizException with code parseException, so callers see
            // the exception rather than a returned object.
            res.put("status", "failed");
            res.put("msg",
                String.format(ResManager.loadKDString("接口执行错误：%s。", "ProductConifgListBusiness_3",
                    "mmc-pdm-business", new Object[0]), e.toString()));
            res.put("data", new JSONObject());
            throw new KDBizException(e, new ErrorCode("parseException",
                ResManager.loadKDString("接口执行错误。", "ProductConifgListBusiness_10", "mmc-pdm-business",
                    new Object[0])),
                new Object[] {""});
        }
        // Logs only the outer status, not the payload.
        String msg = String.format(
            ResManager.loadKDString("调用接口结束，调用结果:%s。", "ProductConifgListBusiness_12",
                "mmc-pdm-business", new Object[0]),
            res.get("status"));
        logger.info(msg);
        return res;
    }

    /**
     * Builds the result keyed by masterconfigcode, one entry per handled row. A row whose plan
     * configtype is not "2" is skipped with no entry. When type is not featureCheck, no entry is
     * written for rows that reach the expansion step.
     */
    private JSONObject dealJsonData(DataSet proConfigListDataSet, String type, Date dateTime,
        boolean isNeedProRoute, long matId, String model, String bomVer, BigDecimal num, String workCenter,
        boolean purchaseExpand, Map<Long, List<Map<String, Object>>> featureMap,
        Map<Long, List<Map<String, Object>>> featureValMap, Map<Long, Set<Long>> materialOrgMap,
        String bomId, String searchOrgId, long replaceNo, int levelCount, boolean jumpLevelExpand,
        Long wbsId) throws Exception {
        JSONObject resutJson = new JSONObject();
        // An empty result here makes the caller report "query result empty".
        if (proConfigListDataSet == null || proConfigListDataSet.isEmpty()) {
            return resutJson;
        }

        // 按物料+组织获取配置方案
        Map<String, Map<String, Object>> cpMap = getCofigPlan(matId, materialOrgMap);

        // 遍历配置清单
        while (proConfigListDataSet.hasNext()) {
            JSONObject configListObj = new JSONObject();
            Row row = proConfigListDataSet.next();
            String comfigCode = row.getString("masterconfigcode");
            long createOrgId = row.getLong("createorg");// 创建组织
            long headMaterialId = row.getLong("materielno");// 主物料
            String cpKeyString = getKeyString(headMaterialId, createOrgId);// 当前物料+组织
            Map<String, Object> cpDataMap = cpMap.get(cpKeyString);
            // A row with no plan gets a failed entry, and the loop moves on to the other rows.
            if (cpDataMap == null || cpDataMap.isEmpty()) {
                configListObj.put("status", "failed");
                configListObj.put("errorMsg", ResManager.loadKDString("不存在审核且可用的产品配置方案。",
                    "ProductConifgListBusiness_11", "mmc-pdm-business", new Object[0]));
                configListObj.put("StackTrace", new StackTraceElement[0]);
                resutJson.put(comfigCode, configListObj);
                continue;
            }

            long configPlanId = 0;
            long bomExpandConfig = 0;
            if (null != cpDataMap) {
                configPlanId = (long)cpDataMap.get("id");
                bomExpandConfig = (long)cpDataMap.get("bomExpandConfig");
                String configtype = String.valueOf(cpDataMap.get("configtype"));
                // Only plans whose configtype is "2" go on to BOM expansion.
                if (!"2".equals(configtype)) {
                    continue;
                }
            }
            // Purpose is B unless a different material was requested; for example, matId 500 on a
            // row with head material 400 asks getPurposeByMaterial, which may return A.
            String purPose = "B";
            if (headMaterialId != matId && matId != -1) {
                purPose = getPurposeByMaterial(matId);
            }

            // 配置BOM展开条件
            Map<String, TreeMap<Integer, Object>> bomExpandMap =
                BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig);
            // 优先展开的BOM类型
            Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, purPose);

            // 查找超级BOM
            DataSet supBomSet = getSuperBom(searchOrgId, bomId, matId, row, bomVer, bomTypeSet, num, replaceNo);
            // With no BOM found, the error names the requested material, or the head material when
            // none was requested; the number is blank if the material does not load. The empty set
            // is closed before skipping the row.
            if (supBomSet.isEmpty()) {
                Long materialId =  matId == -1 ? row.getLong("materielno") : matId;
                DynamicObject material = 
                    BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
                String materialNumber = material == null ? "" : material.getString("number");
                configListObj.put("status", "failed");
                configListObj.put("errorMsg", String.format(
                    ResManager.loadKDString("物料“%1$s”不存在审核且可用的BOM。", "ProductConifgListBusiness_9",
                        "mmc-pdm-business", new Object[0]),
                    materialNumber));
                configListObj.put("StackTrace", new StackTraceElement[0]);
                resutJson.put(comfigCode, configListObj);
                supBomSet.close();
                continue;
            }

            // replaceNo is the method parameter, so the value read from this row's BOM also
            // carries over to later rows.
            if (bomId != null && !"".equals(bomId)) {
                // 指定bom下的替换号
                replaceNo = getReplaceNo(supBomSet);
            }

            if ("featureCheck".equals(type)) {
                // -1 means no work center was given.
                long workCenterId = -1;
                if (workCenter != null && !"".equals(workCenter)) {
                    workCenterId = Long.parseLong(workCenter);
                }
                Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls =
                    getSelectedFeatureVal(row, featureValMap);// 配置清单的特征定义特征值
                List<Map<String, Object>> newfeatureDefs = featureMap.get(row.getLong("id"));// 配置清单的特征定义信息
                ParseFeatureListToMatListBusiness parseBusiness =
                    new ParseFeatureListToMatListBusiness(model, dateTime, num, workCenterId, isNeedProRoute,
                        jumpLevelExpand, levelCount);
                try {
                    // An empty bomVer gives version 0. A non-numeric bomVer throws inside this
                    // try, so only this config code is marked failed.
                    Long versionId = bomVer != null && !"".equals(bomVer) ? Long.parseLong(bomVer) : 0;
                    DataSet treeEntryDataSet = parseBusiness.parase(row, supBomSet,
                        newFeatureDefAndValueColls, newfeatureDefs, null, purchaseExpand, bomExpandMap,
                        searchOrgId, replaceNo, wbsId, versionId);
                    // These getters are read from the same parseBusiness instance after parase has
                    // run, so they reflect this row's expansion.
                    Map<String, String> featureMatAttrMap = parseBusiness.getMatAttrMap();
                    Set<Long> matIdSet = parseBusiness.getFeatureTypeMaterial();
                    Set<Long> unitSet = parseBusiness.getFeatureTypeUnit();
                    JSONArray treeEntryArray = createEntryRetVal(treeEntryDataSet, row, featureMatAttrMap,
                        purchaseExpand, matId, num, matIdSet, unitSet);
                    configListObj.put("treeentryentity", treeEntryArray);
                    configListObj.put("status", "success");
                    configListObj.put("errorMsg", "");
                    configListObj.put("StackTrace", new StackTraceElement[0]);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("配置BOM展开失败：" + e.getCause());
                    configListObj.put("treeentryentity", new JSONArray());
                    configListObj.put("status", "failed");
                    configListObj.put("errorMsg", e.getMessage());
                    configListObj.put("StackTrace", e.getStackTrace());
                }
                resutJson.put(comfigCode, configListObj);
            }
        }
        return resutJson;
    }


    // 根据物料ID查询用途
    private String getPurposeByMaterial(Long childMaterialId) {
        // Returns A when the material's configproperties is "1" or empty, and B otherwise,
        // including when no material matches the id.
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "configproperties",
            new QFilter[] {new QFilter("id", "=", childMaterialId)});
        if (material != null && ("1".equals(material.getString("configproperties"))
            || "".equals(material.getString("configproperties")))) {
            return "A";
        }
        return "B";
    }
}
