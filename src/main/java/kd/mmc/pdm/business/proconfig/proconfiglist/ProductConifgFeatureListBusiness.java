/*
 * Builds a JSON reply that lists, for each requested master configuration code ID, the feature
 * values recorded on matching pdm_productconfigure records. getJsonProdConfigFeatureList checks
 * the input, loads the records from cache filtered on masterconfigcode, and hands them to
 * dealJsonData. dealJsonData groups each record's entryentity rows by feature id and wraps them
 * per config code. It uses getFromTreeEntryConfigCode to pick the record's matching code and
 * getFeatureInfoJson to turn grouped rows into value/name pairs. Requested codes that match no
 * record are added as entries with an empty featurelist.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.log4j.Logger;

/**
 * Has no instance fields; callers obtain the single shared instance through getInstance.
 */
public class ProductConifgFeatureListBusiness {
	private static Logger logger = Logger.getLogger(ProductConifgFeatureListBusiness.class);
	/** 单例 */
	private static volatile ProductConifgFeatureListBusiness productConifgFeatureListBusiness = null;

	/**
	 * Double-checked locking: the first null test avoids taking the class lock once the instance
	 * exists, and the second test inside the lock stops two threads that both saw null from each
	 * creating an instance; the volatile field makes a non-null read also see the constructed
	 * object.
	 */
	public static ProductConifgFeatureListBusiness getInstance() {
		if (productConifgFeatureListBusiness == null) {
			synchronized (ProductConifgFeatureListBusiness.class) {
				if (productConifgFeatureListBusiness == null) {
					productConifgFeatureListBusiness = new ProductConifgFeatureListBusiness();
				}
			}
		}
		return productConifgFeatureListBusiness;
	}

	/**
	 * 根据配置号来获取中后台配置特征清单
	 *
	 * @param isPricerelation 是与否按特征属性计价
	 * @param configCodeList  配置号
	 * @return json
	 */
    public Map<String, Object> getJsonProdConfigFeatureList(boolean isPricerelation,
                                                            List<Long> configCodeList) {

        Map<String, Object> resultMap = new HashMap<>(16);

        // A null or empty list returns status false and data null before any query runs; the
        // message key is erroMsg here and in every other reply, so clients must read that exact
        // key.
        if (configCodeList == null || configCodeList.isEmpty()) {
            resultMap.put("status", Boolean.FALSE);
            resultMap.put("erroMsg", ResManager
                    .loadKDString("传入的配置号ID集合为空，请检查参数。", "ProductConifgFeatureListBusiness_3", "mmc-pdm-business"));
            resultMap.put("data", null);
            return resultMap;
        }
        logger.info("config_code: " + Arrays.toString(configCodeList.toArray()));
        try {
            // Matches records whose masterconfigcode reference id is in the list; the same list is
            // used later to work out which codes were found.
            QFilter configCode = new QFilter("masterconfigcode", "in", configCodeList);
            // The map is keyed by record primary key, and only the fields named by getSelectFields
            // are requested.
            Map<Object, DynamicObject> retMap = BusinessDataServiceHelper.loadFromCache("pdm_productconfigure",
                    getSelectFields(), new QFilter[]{configCode});
            return dealJsonData(configCodeList, isPricerelation, retMap);
        } catch (Exception e) {
            resultMap.put("status", Boolean.FALSE);
            resultMap.put("erroMsg", e.getMessage());
            resultMap.put("data", null);
            return resultMap;
        }
    }

    /**
     * 查询成功后，将返回的DOC处理返回结果
     *
     * @param configCodeList 配置号
     * @param isPriceRelation 是否按特征属性计价
     * @param retMap 查询的DOC集合
     * @return json
     */
    private JSONObject dealJsonData(List<Long> configCodeList, boolean isPriceRelation,
                                    Map<Object, DynamicObject> retMap) {
        // The top-level status is true from here on even when nothing matched; the outcome for
        // each code is reported inside data.
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", Boolean.TRUE);
        resultJson.put("erroMsg",
                ResManager.loadKDString("查询成功", "ProductConifgFeatureListBusiness_2", "mmc-pdm-business"));
        // With no records loaded, data is an empty string rather than an array, and the entries
        // for missing codes built further down are not produced.
        if (retMap == null || retMap.isEmpty() || configCodeList == null) {
            resultJson.put("data", "");
            return resultJson;
        }
        Set<Entry<Object, DynamicObject>> entrySet = retMap.entrySet();
        // Holds the codes that matched at least one record; it is compared against the request
        // afterwards to report the rest.
        Set<Long> findCode = new HashSet<>(8);
        JSONArray dataJson = new JSONArray();
        for (Entry<Object, DynamicObject> entry : entrySet) {
            DynamicObject entryObj = entry.getValue();
            DataEntityPropertyCollection parentprop = entryObj.getDataEntityType().getProperties();
            Long configCodePK = 0L;
            // Zero means the record's master code is not among the requested IDs; such a record
            // still gets an entry below, keyed "0" with an empty featurelist and the not-found
            // message.
            configCodePK = getFromTreeEntryConfigCode(entryObj, configCodeList);
            if (configCodePK != 0) {
                findCode.add(configCodePK);
            }

            JSONObject configIDObj = new JSONObject();
            JSONObject configListObj = new JSONObject();
            JSONArray featureJSONArray = new JSONArray();
            if (configCodePK != 0) {
                if (parentprop.containsKey("entryentity")) {
                    DynamicObjectCollection entityEntryDOC = entryObj.getDynamicObjectCollection("entryentity");
                    // All four maps are keyed by the feature id as a string; the value map and the
                    // row map are updated together, so one key yields parallel lists of values and
                    // source rows.
                    Map<String, List<String>> featureValueMap = new HashMap<>(4);
                    Map<String, List<DynamicObject>> featureValueInfoMap = new HashMap<>(4);
                    Map<String, String> featureNumberMap = new HashMap<>(4);
                    Map<String, String> featureNameMap = new HashMap<>(4);
                    // 循环entryentity分录数据
                    for (int i = 0; i < entityEntryDOC.size(); i++) {
                        DynamicObject entityEntryDO = entityEntryDOC.get(i);
                        if (entityEntryDO != null) {
                            // 特征属性
                            DynamicObject featureDO = entityEntryDO.getDynamicObject("featureid");
                            // 特征属性存在时直接取其信息，否则按特征属性编码归并到已有特征下
                            Long featurePk = 0L;
                            List<String> featureValueList;
                            List<DynamicObject> featureValueInfoList;
                            if (featureDO != null) {
                                featurePk = featureDO.getLong("id");
                                String featureNumber = featureDO.getString("number");
                                featureNumberMap.put(String.valueOf(featurePk), featureNumber);
                                String featureName = featureDO.getString("name");
                                featureNameMap.put(String.valueOf(featurePk), featureName);
                                // 是否按特征属性计价
                                boolean ispricerelation = featureDO.getBoolean("ispricerelation");
                                // With price filtering on, rows whose feature is not priced by
                                // attribute are skipped; their number and name are already stored
                                // but reach the output only if that feature id collects values
                                // from other rows.
                                if (isPriceRelation && !ispricerelation) {
                                    continue;
                                }
                                // A row that carries a featureid adds to the list kept for that
                                // feature id, so a feature chosen in several rows keeps every value.
                                featureValueList = featureValueMap.getOrDefault(String.valueOf(featurePk), new ArrayList<>(4));
                                featureValueInfoList = featureValueInfoMap.getOrDefault(String.valueOf(featurePk), new ArrayList<>(4));
                            } else {
                                // A row without a featureid can only join a group that an earlier
                                // row with a featureid opened under the same id string, so row
                                // order matters: featurenumberid "1001" after a row with feature
                                // id 1001 is added to that group, "abc" never parses, and a
                                // first-seen "1002" finds no list and is dropped.
                                String featureNumberId = entityEntryDO.getString("featurenumberid");
                                if (Pattern.matches("^[0-9]+$", String.valueOf(featureNumberId))) {
                                    featurePk = Long.parseLong(featureNumberId);
                                }
                                featureValueList = featureValueMap.get(featureNumberId);
                                featureValueInfoList = featureValueInfoMap.get(featureNumberId);
                            }
                            // 特征值
                            String featureValue = entityEntryDO.getString("featurevalue");
                            // Both a list and a positive id are required, so a feature id of 0 or
                            // an unparsable featurenumberid never creates a key.
                            if (featureValueList != null && featurePk > 0) {
                                featureValueList.add(featureValue);
                                featureValueInfoList.add(entityEntryDO);
                                // The list is stored under String.valueOf(featurePk), which is
                                // what registers a list newly created by getOrDefault.
                                featureValueMap.put(String.valueOf(featurePk), featureValueList);
                                featureValueInfoMap.put(String.valueOf(featurePk), featureValueInfoList);
                            }
                        }
                    }

                    // HashMap iteration, so features appear in featurelist in no guaranteed order.
                    for (Entry<String, List<String>> feature : featureValueMap.entrySet()) {
                        String pkValue = feature.getKey();
                        List<String> value = feature.getValue();
                        JSONObject featureJson = new JSONObject();
                        featureJson.put("featureid", pkValue);
                        featureJson.put("featurenumber", featureNumberMap.get(pkValue));
                        featureJson.put("featurename", featureNameMap.get(pkValue));
                        featureJson.put("featurevalue", value);
                        List<DynamicObject> featureValueInfoList = featureValueInfoMap.get(pkValue);
                        List<Map<String, String>> featureValueInfo = getFeatureInfoJson(featureValueInfoList);
                        // The helper returns null only for a null or empty row list; that case
                        // becomes an empty string here.
                        featureJson.put("featurevalueinfo", featureValueInfo == null ? "" : featureValueInfo);
                        featureJSONArray.add(featureJson);
                    }
                }
            }
            configListObj.put("status", Boolean.TRUE);
            String msg = "";
            // An empty featurelist means no row survived grouping: the record had no entry rows or
            // no entryentity property, every row was filtered out or dropped, or the record's code
            // did not match.
            if (featureJSONArray == null || featureJSONArray.size() == 0) {
                msg = String
                        .format(ResManager
                                .loadKDString("产品配置号“%1$s”不存在对应的产品配置清单。", "ProductConifgFeatureListBusiness_1",
                                        "mmc-pdm-business"),
                                configCodePK);
            } else {
                msg = ResManager.loadKDString("查询成功", "ProductConifgFeatureListBusiness_2", "mmc-pdm-business");
            }
            configListObj.put("erroMsg", msg);
            // 将列表信息加入到数据集下面
            configListObj.put("featurelist", featureJSONArray);
            // 将配置号加入到返回结果上
            configIDObj.put(String.valueOf(configCodePK), configListObj);
            dataJson.add(configIDObj);
        }
        // 处理传入的值与输出结果不一致的情况，缺失部分进行提示
        if (findCode.size() < configCodeList.size()) {
            for (int i = 0; i < configCodeList.size(); i++) {
                Long cofigCode = configCodeList.get(i);
                // Null entries in the request are skipped and get no entry.
                if (cofigCode == null) {
                    continue;
                }
                if (!findCode.contains(cofigCode)) {
                    JSONObject configIDJson = new JSONObject();
                    JSONObject configListObj = new JSONObject();
                    configListObj.put("status", Boolean.TRUE);
                    configListObj.put("erroMsg", String
                            .format(ResManager.loadKDString("产品配置号“%1$s”不存在对应的产品配置清单。",
                                    "ProductConifgFeatureListBusiness_1", "mmc-pdm-business"), cofigCode));
                    configListObj.put("featurelist", new JSONArray());
                    // 将配置号加入到返回结果上
                    configIDJson.put(String.valueOf(cofigCode), configListObj);
                    dataJson.add(configIDJson);
                }
            }
        }
        resultJson.put("data", dataJson);
        logger.info("config_code result: " + (resultJson == null ? "" : resultJson.toString()));

        return resultJson;
    }

    /**
     * 返回特征属性值Json
     *
     * @param entryList 分录集合
     * @return 特征属性值Json
     */
    private List<Map<String, String>> getFeatureInfoJson(List<DynamicObject> entryList) {
        // Returns null rather than an empty list; dealJsonData maps that to an empty string.
        if (entryList == null || entryList.isEmpty()) {
            return null;
        }
        // Builds one map per row, in row order, so the entries line up with the featurevalue list
        // that dealJsonData appended in the same order.
        List<Map<String, String>> featureValueInfo = new ArrayList<>(8);
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entityEntryDO = entryList.get(i);
            Map<String, String> featureValueInfoMap = new HashMap<>(2);
            // 特征值
            String featureValue = entityEntryDO.getString("featurevalue");
            String featureValueName = entityEntryDO.getString("featurevaluename");
            featureValueInfoMap.put("featurevalue", featureValue);
            featureValueInfoMap.put("featurevaluename", featureValueName);
            featureValueInfo.add(featureValueInfoMap);
            // 特征属性
            String featureNumber = "";
            DynamicObject featureDO = entityEntryDO.getDynamicObject("featureid");
            if (featureDO != null) {
                featureNumber = featureDO.getString("number");
            }
        }
        return featureValueInfo;
    }

    /**
     * 获取产品配置清单上与传入集合匹配的主配置号
     *
     * @param entryObj         产品配置清单数据
     * @param configCodeList   配置id集合
     * @return 匹配的配置号ID，未匹配时为0
     */
    private long getFromTreeEntryConfigCode(DynamicObject entryObj, List<Long> configCodeList) {
        // Returns 0 for a null record, a null or empty list, a record with no masterconfigcode
        // reference, or a code that is not in the list.
        long configCodePK = 0;
        if (entryObj == null || configCodeList == null || configCodeList.isEmpty()) {
            return configCodePK;
        }
        DynamicObject configCodeDO = entryObj.getDynamicObject("masterconfigcode");
        if (configCodeDO != null) {
            long configCodeID = configCodeDO.getLong("id");
            // The long id is boxed to Long for contains, so it matches the list's Long elements by
            // value.
            if (configCodeList.contains(configCodeID)) {
                configCodePK = configCodeID;
            }
        }
        return configCodePK;
    }

    private String getSelectFields() {
        // Builds comma-separated property paths for loadFromCache; dealJsonData and
        // getFeatureInfoJson read featureid with its id, number, name and ispricerelation, and the
        // entry fields featurenumberid, featurevalue and featurevaluename, and each of these paths
        // is listed here.
        StringBuilder sb = new StringBuilder("id,number,createorg");
        sb.append(',').append("masterconfigcode");
        sb.append(",treeentryentity.pid");
        sb.append(",treeentryentity.id");
        // 物料
        sb.append(",treeentryentity.entrymaterial");
        //配置号
        sb.append(",treeentryentity.configcode");
        // 特征信息
        sb.append(",entryentity.id");
        // 特征属性编码
        sb.append(",entryentity.featurenumberid");
        // 特征属性
        sb.append(",entryentity.featureid");
        // 特征值
        sb.append(",entryentity.featurevalue");
        // 特征属性值名称
        sb.append(",entryentity.featurevaluename");
        // 按特征属性计价
        sb.append(",entryentity.featureid.ispricerelation");
        // 特征属性编码
        sb.append(",entryentity.featureid.number");
        // 特征属性名称
        sb.append(",entryentity.featureid.name");
        return sb.toString();
    }
}
