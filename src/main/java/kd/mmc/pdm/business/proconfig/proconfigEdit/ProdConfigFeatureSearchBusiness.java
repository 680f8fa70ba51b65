/*
 * Finds which other feature values a chosen feature value allows, and offers lookups for feature
 * and structure rules. batchGetRelationFeature runs getRelationFeature once per request in a JSON
 * array. getRelationFeature finds the type 3 rule formula on the matching enabled, status C
 * feature definition entry and runs it through PDMFormulaRunBusiness with type "3" and only the
 * chosen value. getFeatureInfo then turns the returned map of feature numbers to allowed values
 * into option rows. The set-based getFeatureFormula and getProConfigRule are separate lookups for
 * type 1 rules.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

/**
 * 产品配置-特征筛选查询关联特征选项，目前是单选特征选项查询关联的可以选择的 特征选项
 */
public class ProdConfigFeatureSearchBusiness {
    /**
     *  特征特征值查询关联
     * @param reqParams 请求数组，例如 [{"parentKey":"1000-1","featureNum":"A","featureVal":"A1"}]，单个可重复请求
     * @return 请求数组，每个请求对象的datas中放入关联的特征选项
     */
    public JSONArray batchGetRelationFeature(String reqParams) {
        JSONArray array = new JSONArray();
        if (reqParams == null) {
            return array;
        }
        // Each request object is reused: "datas" is added to it and it is appended in input order,
        // so the output has one element per request, duplicates included.
        JSONArray reqArray = JSONObject.parseArray(reqParams);
        // 循环请求数据
        for (int i = 0; i < reqArray.size(); i++) {
            JSONObject reqJson = reqArray.getJSONObject(i);
            // 获取配置项数据
            JSONArray retArray = getRelationFeature(reqJson.toJSONString());
            // "datas" is an empty array when no rule or formula is found.
            reqJson.put("datas",retArray);
            array.add(reqJson);
        }
        return array;
    }
    /**
     * 特征特征值查询关联
     * @param reqParams {"parentKey":"1000-1","featureNum":"A", "featureVal":"A1"}
     * @return
     */
    public JSONArray getRelationFeature(String reqParams){
        if(reqParams == null){
            return new JSONArray();
        }
        JSONObject reqJson = JSONObject.parseObject(reqParams);
        String featureNum = reqJson.getString("featureNum");
        String featureVal = reqJson.getString("featureVal");
        // 查询特征关联特征公式信息
        DynamicObject featureDef = getFeatureFormula(featureNum,featureVal);
        if(featureDef == null){
            return new JSONArray();
        }

        // The formula sees only the requested feature, for example {"A": ["A1"]}.
        Map<String,List<Object>> paramsMap = new HashMap<>(16);
        List<Object> paramsList = new ArrayList<>(16);
        paramsList.add(featureVal);
        paramsMap.put(featureNum,paramsList);
        // 执行公式
        String formula = featureDef.getString("formula");
        if(formula == null || "".equals(formula)){
            return new JSONArray();
        }
        Set<String> formulaSet = new HashSet<>(24);
        formulaSet.add(formula);
        // A null result becomes an empty array in getFeatureInfo, while a non-JSONObject result
        // throws ClassCastException at this cast.
        JSONObject retObj = (JSONObject)PDMFormulaRunBusiness.getInstance().runFormula("3", formulaSet, paramsMap);
        JSONArray retArray = getFeatureInfo(retObj);
        return retArray;
    }

    /**
     * 查询关联特征公式信息
     * @param featureNum 特征编码
     * @param featureVal 特征值
     * @return
     */
    private DynamicObject getFeatureFormula(String featureNum,String featureVal){
        // The alias lets the caller read the rule text with getString("formula").
        String fields = "treeentryentity.entryconfigrule.formula formula";
        // 查询特征编码和特征值 特征类型 对应的规则
        QFilter featureNumfilter = new QFilter("number", "=", featureNum);
        QFilter featureValfilter = new QFilter("treeentryentity.entryvalue", "=",featureVal);
        QFilter type = new QFilter("treeentryentity.entryconfigrule.type", "=", "3");
        QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");
        // 选项
        return QueryServiceHelper.queryOne("pdm_featuredefinition", fields, new QFilter[] { featureNumfilter,featureValfilter,type,status,enable });
    }

    /**
     * 查询所有特征公式
     * @param featureIdSet 特征内码set
     * @return Map key-featureid value 公式
     */
    public Map<Long, Set<String>> getFeatureFormula(Set<Long> featureIdSet){
        String fields = "id,configentity.featurerule.formula formula";
        // 查询特征编码和特征值 特征类型 对应的规则
        QFilter featureNumfilter = new QFilter("id", "in", featureIdSet);
        QFilter type = new QFilter("configentity.featurerule.type", "=", "1");
        QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");
        // The query returns one row per feature and rule pair. The rows are grouped into a set per
        // feature id, so identical formulas collapse, and features without a type 1 rule are
        // absent from the map.
        DynamicObjectCollection featureCol = QueryServiceHelper.query("pdm_featuredefinition", fields, new QFilter[] { featureNumfilter,type,status,enable });
        Map<Long,Set<String>> retMap = new HashMap<>(featureCol.size());
        for (int i = 0; i < featureCol.size(); i++) {
            DynamicObject featureObj = featureCol.get(i);
            long featureId = featureObj.getLong("id");
            String formula = featureObj.getString("formula");
            Set<String> formulaSet = retMap.get(featureId);
            if(formulaSet == null){
                formulaSet = new HashSet<>();
            }
            formulaSet.add(formula);
            retMap.put(featureId,formulaSet);
        }
        return retMap;
    }

    /**
     * 获取结构项规则
     * @param ruleIdSet 规则内码
     * @return Map<Object, DynamicObject>
     */
    public Map<Object,DynamicObject> getProConfigRule(Set<Long> ruleIdSet){
        // 查询产品配置规则
        String fields = "id,formula";
        // 查询特征编码和特征值 特征类型 对应的规则
        QFilter filter1 = new QFilter("id", "in", ruleIdSet);
        QFilter filter2 = new QFilter("type", "=", "1");
        QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");
        // The result is keyed by each rule's primary key and holds only enabled, status C type 1
        // rules.
        return BusinessDataServiceHelper.loadFromCache("pdm_chararule",fields,new QFilter[] {filter1,filter2,status,enable});
    }
    /**
     * 查询特征名称等信息
     * @param retObj
     * @return
     */
    private JSONArray getFeatureInfo(JSONObject retObj){
        // retObj is expected in the form {"B": ["B1","B2"]}; its keys are the feature numbers to
        // query.
        JSONArray retArray = new JSONArray();
        if(retObj == null || retObj.isEmpty()){
            return retArray;
        }

        Set<String> keySet = retObj.keySet();
        String fields = "id,number,treeentryentity.id entryid,treeentryentity.entryvalue entryvalue,treeentryentity.entryvaluename entryname";
        // 查询特征编码和特征值 特征类型 对应的规则
        QFilter featureNumfilter = new QFilter("number", "in", keySet);
        QFilter status = new QFilter("status","=","C");
        QFilter enable = new QFilter("enable","=","1");
        // The DataSet is closed once it has been read.
        DataSet data = QueryServiceHelper.queryDataSet(this.getClass().getName(),"pdm_featuredefinition",fields,new QFilter[] {featureNumfilter,status,enable},null);
        try {
        while(data.hasNext()){
            Row row = data.next();
            long id = row.getLong("id");
            String number = row.getString("number");
            long entryId = row.getLong("entryid");
            String entryvalue = row.getString("entryvalue");
            String entryname = row.getString("entryname");
            // 若关联的关联值集合包含当前值，则对数据进行拼接
            JSONArray featureValArray = retObj.getJSONArray(number);
            // Values are compared as strings, so a numeric 2 in the JSON array matches the entry
            // value "2".
            if(featureValArray == null || featureValArray.stream().noneMatch(v -> String.valueOf(v).equals(entryvalue))){
                continue;
            }
            JSONObject obj = new JSONObject();
            // The row carries the feature id twice, as a string under featurenumberid and as a
            // long under featureid.
            obj.put("featurenumberid",String.valueOf(id));
            obj.put("featureid",id);
            obj.put("number",number);
            obj.put("featurevalue",entryvalue);
            obj.put("featurevaluename",entryname);
            obj.put("featurevalueid",entryId);
            retArray.add(obj);
        }
        } finally {
            data.close();
        }
        return retArray;
    }
}
