/*
 * Builds the configured BOM for each product configuration number named in a work-order request.
 * getConfigBomForWorkOrder parses the JSON request and splits its configCodeList (configuration id
 * → routing id) into two id sets. It loads the routings to find their work centers and stations,
 * then queries the matching product configurations and their feature data. All of that goes to
 * dealJsonData, which walks each configuration row, resolves its configuration plan and super BOM,
 * runs ParseFeatureListToMatListBusiness, and collects the tree entries in a JSON object keyed by
 * configuration code. The caller gets that object wrapped in a status/data/msg response.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;

import org.apache.log4j.Logger;

public class ProConfigSearchForWorkOrderBuniesss extends ProductConfigCommonBusiness {

    private static Logger logger = Logger.getLogger(ProConfigSearchForWorkOrderBuniesss.class);

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ProConfigSearchForWorkOrderBuniesss workOrderBuniesss;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ProConfigSearchForWorkOrderBuniesss getInstance() {
        if (workOrderBuniesss == null) {
            workOrderBuniesss = new ProConfigSearchForWorkOrderBuniesss();
        }
        return workOrderBuniesss;
    }

    /**
     * Takes the request as a JSON string and returns a JSON object with status, data and msg.
     * Status is "failed" with empty data when no usable configuration id is passed or nothing is
     * found. Any exception is rethrown as a KDBizException rather than returned.
     */
    public JSONObject getConfigBomForWorkOrder(String params) {
        String msgTem = ResManager.loadKDString("调用接口开始，调用参数:%s。", "ProConfigSearchForWorkOrderBuniesss_6", "mmc-pdm-business", new Object[0]);
        String logMsg = String.format(msgTem, params);
        logger.info(logMsg);
        JSONObject res = new JSONObject();
        try {

            JSONObject paramsJson = JSONObject.parseObject(params);
            JSONObject configObj = paramsJson.getJSONObject("configCodeList");
            // Keys are configuration ids and values are routing ids. For example,
            // {"1001":"2001","1002":"0"} gives configId {1001,1002} and routeIds {2001}, because
            // "0" and empty values are skipped. Non-numeric text fails Long.parseLong and ends in
            // the outer catch.
            Set<String> configIdsTmp = configObj.keySet();
            Set<Long> configId = new HashSet<Long>(configIdsTmp.size());
            Set<Long> routeIds = new HashSet<Long>(configIdsTmp.size());
            for (String ids : configIdsTmp) {
                if (ids != null && !"".equals(ids) && !"0".equals(ids)) {
                    configId.add(Long.parseLong(ids));
                }
                String val = configObj.getString(ids);
                if (val != null && !"".equals(val) && !"0".equals(val)) {
                    routeIds.add(Long.parseLong(val));
                }
            }
            // Only configuration ids are required. An empty routing set is allowed; the work
            // center map then stays empty, and the parser later receives null work center and
            // station sets.
            if (configId.isEmpty()) {
                res.put("status", "failed");
                res.put("data", new JSONObject());
                res.put("msg", ResManager
                        .loadKDString("传入配置号为空，检查传入参数。",
                                "ProConfigSearchForWorkOrderBuniesss_0", "mmc-pdm-business", new Object[0]));
                return res;
            }
            Map<String, Object> workCenterAndStaticonMap = new HashMap<String, Object>(16);
            // 查询工艺路线上的工作中心和工位。
            if (!routeIds.isEmpty()) {
                long startTime = System.currentTimeMillis();
                QFilter routeIdsFilter = new QFilter("id", "in", routeIds);
                QFilter status = new QFilter("status", "=", "C");
                QFilter enable = new QFilter("enable", "=", "1");
                // Only routings with status C and enable 1 are loaded, so any other routing id
                // produces no center or station key.
                Map<Object, DynamicObject> routeMap = BusinessDataServiceHelper.loadFromCache("pdm_route", "id,processentry.workcenter,processentry.workstation", new QFilter[] {routeIdsFilter, status, enable});
                workCenterAndStaticonMap = getWorkCenter(routeMap);
                long enddate = System.currentTimeMillis() - startTime;
                logger.info("mmc-pdm-queryRouteData,routeIds.size=" + routeIds.size() + ",cost:" + enddate + "ms");
            }

            QFilter configCode = new QFilter("masterconfigcode", "in", configId);
            // Rows are matched on masterconfigcode against the configuration ids and ordered by
            // id.
            DataSet proConfigListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_productconfigure", ParseFeatureListToMatListBusiness.getHeadFields(), new QFilter[] {configCode}, "id");
            // The copy keeps an unread DataSet for dealJsonData, because the original is iterated
            // by initProConfigData, which is given proConfigListIdSet and materialOrgMap to fill.
            DataSet proConfigListDataSet = proConfigListDs.copy();
            Set<Long> proConfigListIdSet = new HashSet<Long>(configId.size());
            Map<Long, Set<Long>> materialOrgMap = new HashMap<Long, Set<Long>>(16);
            initProConfigData(proConfigListDs, proConfigListIdSet, materialOrgMap);
            Map<Long, List<Map<String, Object>>> featureMap = new HashMap<Long, List<Map<String, Object>>>(16);
            Map<Long, List<Map<String, Object>>> featureValMap = new HashMap<Long, List<Map<String, Object>>>(16);
            // Feature lookups run only when at least one configuration row id was collected;
            // otherwise the empty maps pass through and featureMap.get later yields null.
            if (!proConfigListIdSet.isEmpty()) {
                DataSet featureDataSet = getFeatureDataSet(proConfigListIdSet);
                DataSet featureValDataSet = getFeatureValueDataSet(proConfigListIdSet);
                featureMap = getProComfigFeature(featureDataSet);
                featureValMap = getProComfigFeature(featureValDataSet);
            }

            JSONObject resJson = null;
            // The finally block closes the copy whether or not dealJsonData throws; an exception's
            // message is logged and the exception goes on to the outer handler.
            try {
                resJson = dealJsonData(proConfigListDataSet, "featureCheck", paramsJson, workCenterAndStaticonMap, featureMap, featureValMap, materialOrgMap);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw e;
            } finally {
                proConfigListDataSet.close();
            }

            // An empty result also covers the case where every row was skipped for a configuration
            // type other than 2.
            if (resJson == null || resJson.isEmpty()) {
                res.put("status", "failed");
                res.put("data", new JSONObject());
                res.put("msg",
                        ResManager.loadKDString("查询结果为空，请检查配置号或查询时间。", "ProConfigSearchForWorkOrderBuniesss_1", "mmc-pdm-business", new Object[0]));
            } else {
                res.put("status", "success");
                res.put("data", resJson);
                res.put("msg", ResManager.loadKDString("查询成功", "ProConfigSearchForWorkOrderBuniesss_2", "mmc-pdm-business", new Object[0]));
            }
        } catch (Exception e) {
            res.put("status", "failed");
            String msgTemp = ResManager.loadKDString("接口执行错误：%s。", "ProConfigSearchForWorkOrderBuniesss_3", "mmc-pdm-business", new Object[0]);
            res.put("msg", String.format(msgTemp, e.toString()));
            res.put("data", new JSONObject());
            // The response fields set just above are not returned; the caller instead receives a
            // KDBizException wrapping the cause under the error code parseException.
            throw new KDBizException(e, new ErrorCode("parseException", ResManager.loadKDString("接口执行错误。", "ProConfigSearchForWorkOrderBuniesss_4", "mmc-pdm-business", new Object[0])), new Object[] {""});
        }
        // This is reached only on normal completion, and only the status is logged.
        msgTem = ResManager.loadKDString("调用接口结束，调用结果:%s。", "ProConfigSearchForWorkOrderBuniesss_7", "mmc-pdm-business", new Object[0]);
        logMsg = String.format(msgTem, res.get("status"));
        logger.info(logMsg);
        return res;
    }

    /**
     * Turns loaded routings into a lookup keyed by "center"+routingId (a set of work center ids)
     * and "station"+routingId (a map from work center id to station ids). Example: routing 2001
     * with process entries (center 5, station 7), (5, 8) and (6, none) gives center2001={5,6} and
     * station2001={5:{7,8}}. A station is recorded only when its entry has a work center, and a
     * routing with no work center gets neither key.
     */
    private Map<String, Object> getWorkCenter(Map<Object, DynamicObject> routeMap) {
        // A null map yields an empty map, so every later lookup in dealJsonData returns null.
        if (routeMap == null) {
            return new HashMap<String, Object>(16);
        }
        Map<String, Object> retMap = new HashMap<String, Object>(routeMap.size());
        Set<Map.Entry<Object, DynamicObject>> entrySet = routeMap.entrySet();
        for (Map.Entry<Object, DynamicObject> mapEntry : entrySet) {
            Object routeId = mapEntry.getKey();
            DynamicObject routeObj = mapEntry.getValue();
            DynamicObjectCollection col = routeObj.getDynamicObjectCollection("processentry");
            Set<Long> workCenterSet = new HashSet<>(16);
            Map<Long, Set<Long>> stationMap = new HashMap<>(16);
            for (int i = 0; i < col.size(); i++) {
                DynamicObject entry = col.get(i);
                DynamicObject workcenter = entry.getDynamicObject("workcenter");
                if (workcenter != null) {
                    long workCenterId = workcenter.getLong("id");
                    workCenterSet.add(workCenterId);
                    DynamicObject workstation = entry.getDynamicObject("workstation");
                    if (workstation != null) {
                        long workstationId = workstation.getLong("id");

                        Set<Long> workStationSet = stationMap.get(workCenterId);
                        if (workStationSet == null) {
                            // A new set is created the first time a work center appears; the put
                            // below stores it, and re-putting an existing set changes nothing.
                            workStationSet = new HashSet<>(100);

                        }
                        workStationSet.add(workstationId);
                        stationMap.put(workCenterId, workStationSet);
                    }
                }

            }
            // The key text must match configObj.getString(configCode) in dealJsonData, which is
            // how the parser finds these sets.
            String routeIdStr = (routeId == null) ? "" : routeId.toString();
            if (!workCenterSet.isEmpty()) {
                retMap.put("center" + routeIdStr, workCenterSet);
                if (!stationMap.isEmpty()) {
                    retMap.put("station" + routeIdStr, stationMap);
                }

            }
        }
        return retMap;
    }


    /**
     * Handles the configuration rows one at a time and produces one entry per configuration code,
     * holding status, errorMsg, StackTrace and, when parsing ran, treeentryentity. Only type
     * "featureCheck" builds parsed entries; any other type leaves only the missing-BOM entries.
     * Parsing errors are caught per row, so one failing configuration does not stop the others.
     */
    private JSONObject dealJsonData(DataSet proConfigListDataSet, String type, JSONObject paramsJson, Map<String, Object> workCenterAndStationMap, Map<Long, List<Map<String, Object>>> featureMap, Map<Long, List<Map<String, Object>>> featureValMap, Map<Long, Set<Long>> materialOrgMap) throws Exception {
        JSONObject configObj = paramsJson.getJSONObject("configCodeList");
        Date dateTime = paramsJson.getDate("searchTime");
        String matIdStr = paramsJson.getString("matId");
        String bomVer = paramsJson.getString("bomVer");
        String model = paramsJson.getString("model");// 铺料模式。
        BigDecimal num = paramsJson.getBigDecimal("num");
        String orgId = paramsJson.getString("org");// 业务组织
        String bomId = paramsJson.getString("bomId");
        // A missing replaceNo or wbs defaults to 0.
        long replaceNo = paramsJson.get("replaceNo") == null ? 0 : paramsJson.getLong("replaceNo");// 替身号
        long wbsId = paramsJson.get("wbs") == null ? 0 : paramsJson.getLong("wbs");
        boolean purchaseExpand = true;// 未传入时默认为true。
        if (paramsJson.containsKey("purchaseExpand")) {
            purchaseExpand = paramsJson.getBoolean("purchaseExpand");
        }
        // -1 marks that no material id was passed.
        long matId = -1L;// 工单上的物料ID。
        if (matIdStr != null && !"".equals(matIdStr)) {
            matId = Long.parseLong(matIdStr);
        }
        // 默认为1。
        if (num == null || "model_pom".equals(model) || BigDecimal.ZERO.compareTo(num) == 0) {
            num = BigDecimal.ONE;
        }

        JSONObject resutJson = new JSONObject();

        // An empty input returns an empty object, which the caller reports as failed.
        if (proConfigListDataSet == null || proConfigListDataSet.isEmpty()) {
            return resutJson;
        }
        // The configuration plans are keyed by getKeyString(material, creating org), the same key
        // built for each row below.
        Map<String, Map<String, Object>> cpMap = getCofigPlan(matId, materialOrgMap);
        while (proConfigListDataSet.hasNext()) {
            // 配置号。
            JSONObject configListObj = new JSONObject();
            Row row = proConfigListDataSet.next();
            String comfigCode = row.getString("masterconfigcode");
            // 配置号信息。
            long createOrgId = row.getLong("createorg");
            long headMaterialId = row.getLong("materielno");
            String cpKeyString = this.getKeyString(headMaterialId, createOrgId);
            Map<String, Object> cpDataMap = cpMap.get(cpKeyString);
            long configPlanId = 0;
            long bomExpandConfig = 0;
            // A row without a matching plan is not skipped; it goes on with bomExpandConfig 0.
            if (cpDataMap != null) {
                configPlanId = (long) cpDataMap.get("id");
                bomExpandConfig = (long) cpDataMap.get("bomExpandConfig");
                String configtype = String.valueOf(cpDataMap.get("configtype"));
                // 只处理配置类型为2的配置号。
                if (!"2".equals(configtype)) {
                    continue;
                }
            }

            // 获取按B展开的BOM类型。
            Map<String, TreeMap<Integer, Object>> bomExpandMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig);
            Set<Long> bomTypeSet = BOMExpandConfigBusiness.getBomTypeOfPurpose(bomExpandMap, "B");

            // 根据传入的参数，确定超级BOM。
            DataSet supBomSet = getSuperBom(orgId, bomId, matId, row, bomVer, bomTypeSet, num, replaceNo);
            if (supBomSet.isEmpty()) {
                configListObj.put("status", "failed");
                configListObj.put("errorMsg",
                        ResManager.loadKDString("传入物料不存在对应的配置BOM。", "ProConfigSearchForWorkOrderBuniesss_5", "mmc-pdm-business", new Object[0]));
                configListObj.put("StackTrace", new StackTraceElement[0]);
                resutJson.put(comfigCode, configListObj);
                supBomSet.close();
                continue;
            }
            // 传入了BOM时，替身号按该BOM上的替身号为准。
            if (bomId != null && !"".equals(bomId)) {
                replaceNo = this.getReplaceNo(supBomSet);
            }
            if ("featureCheck".equals(type)) {
                // comfigCode is the masterconfigcode text, used as the key into configCodeList. If
                // that routing had no work center, both lookups below return null.
                String routeId = configObj.getString(comfigCode);
                @SuppressWarnings("unchecked")
                Set<Long> workCenterSet = (HashSet<Long>) workCenterAndStationMap.get("center" + routeId);
                @SuppressWarnings("unchecked")
                Map<Long, Set<Long>> workStationMap = (HashMap<Long, Set<Long>>) workCenterAndStationMap.get("station" + routeId);
                Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls = getSelectedFeatureVal(row, featureValMap);
                List<Map<String, Object>> newfeatureDefs = featureMap.get(row.getLong("id"));
                // A new parser is built for each row because it holds that row's attribute map and
                // its material and unit sets, which are read right after parase.
                ParseFeatureListToMatListBusiness parseBusiness = new ParseFeatureListToMatListBusiness(model, dateTime, num, workCenterSet, workStationMap);
                try {
                    // bomVer must be numeric text, and a missing value gives 0. Non-numeric text
                    // raises NumberFormatException, which the catch below turns into a failed
                    // entry for this row only.
                    Long versionId = (bomVer != null && !"".equals(bomVer)) ? Long.parseLong(bomVer) : 0L;
                    DataSet treeEntryDataSet = parseBusiness.parase(row, supBomSet, newFeatureDefAndValueColls, newfeatureDefs, null, purchaseExpand, bomExpandMap, orgId, replaceNo, wbsId, versionId);
                    Map<String, String> featureMatAttrMap = parseBusiness.getMatAttrMap();
                    Set<Long> matIdSet = parseBusiness.getFeatureTypeMaterial();
                    Set<Long> unitSet = parseBusiness.getFeatureTypeUnit();
                    // 封装数据。
                    JSONArray treeEntryArray = createEntryRetVal(treeEntryDataSet, row, featureMatAttrMap, purchaseExpand, matId, num, matIdSet, unitSet);
                    configListObj.put("treeentryentity", treeEntryArray);
                    configListObj.put("status", "success");
                    configListObj.put("errorMsg", "");
                    configListObj.put("StackTrace", new StackTraceElement[0]);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    configListObj.put("treeentryentity", new JSONArray());
                    configListObj.put("status", "failed");
                    configListObj.put("errorMsg", e.getMessage());
                    configListObj.put("StackTrace", e.getStackTrace());
                }
                // Rows sharing a configuration code overwrite the earlier entry.
                resutJson.put(comfigCode, configListObj);
            }
        }
        return resutJson;
    }

}
