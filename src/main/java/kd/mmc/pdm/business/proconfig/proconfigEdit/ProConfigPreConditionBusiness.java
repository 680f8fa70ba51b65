/*
 * Decides whether a configuration option is allowed by the features already chosen, and builds the
 * chosen-feature map that check needs. getSelectFeatureAndVal groups entry rows' feature values
 * under their feature numbers. isMeetPreCondition loads the option's pdm_chararule record and, for
 * type 1 rules only, runs its formula against that map through PDMFormulaRunBusiness with type
 * "1". Empty input, a missing rule or any other rule type counts as met.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.proconfig.proconfiglist.PDMFormulaRunBusiness;

/**
 * 产品配置选项 前提判断
 */
public class ProConfigPreConditionBusiness {

	/**
	 * 当前筛选选项是否满足前置条件
	 * @param featureValMap 已选特征值
	 * @param entryConfigRule 要判断的特征选项值
	 * @return
	 */
	public boolean isMeetPreCondition(Map<String, List<Object>> featureValMap, DynamicObject entryConfigRule){
		boolean isMeetQue = true;
		// 若已选特征为空，直接返回
		if(featureValMap == null || featureValMap.isEmpty() || entryConfigRule == null){
			return isMeetQue;
		}
        long ruleId = entryConfigRule.getLong("id");
		QFilter filter = new QFilter("id", "=", ruleId);
		// 获取当前规则公式信息
		DynamicObject ruleObj = QueryServiceHelper.queryOne("pdm_chararule", "id,formula,type", new QFilter[] { filter });
		if(ruleObj == null){
			return isMeetQue;
		}
		String type = ruleObj.getString("type");
		// 前置条件才判断，其他规则忽略
		if(!"1".equals(type)){
			return isMeetQue;
		}
		String formula = ruleObj.getString("formula");
		// 判断当前选项是否在规则内，若规则内，则成立
		Set<String> entryFormula = new HashSet<>(8);
		entryFormula.add(formula);
		Object runFormulaRet = PDMFormulaRunBusiness.getInstance().runFormula("1", entryFormula, featureValMap);
		// Only a Boolean true counts as met; false, null or any non-Boolean result makes the
		// option unavailable.
		if(runFormulaRet instanceof Boolean && (boolean)runFormulaRet){
			isMeetQue = true;
		}else {
			isMeetQue = false;
		}
		return isMeetQue;
	}
	/**
	 * 获取当前已选择的特征，特征值
	 * @param entryCol 已选条件
	 * @return kv-特征代码 特征值列表
	 */
	public Map<String,List<Object>> getSelectFeatureAndVal(DynamicObjectCollection entryCol){
		Map<String, List<Object>> selectValMap = new HashMap<>(entryCol.size());
		Map<String, String> idToNumMap = new HashMap<>(entryCol.size());
		// The first pass groups values by featurenumberid and records each featureid's
		// id-to-number pair. The second pass renames the groups.
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = entryCol.get(i);
			// 获取特征字段
			DynamicObject featureNumObj = entryObj.getDynamicObject("featureid");
			if(featureNumObj != null){
			    String featureId = featureNumObj.getString("id");
                String featureNum = featureNumObj.getString("number");
                idToNumMap.put(featureId,featureNum);
			}

			String featureId = entryObj.getString("featurenumberid");
			Object featurevalue = entryObj.get("featurevalue");
			List<Object> list = selectValMap.get(featureId);
			if(list == null){
			    list = new ArrayList<>(entryCol.size());
            }
			// Each row adds one value, so repeated features collect every chosen value.
			list.add(featurevalue);
            selectValMap.put(featureId,list);
		}

        Map<String, List<Object>> retMap = new HashMap<>(entryCol.size());
		Set<Map.Entry<String,List<Object>>> entrySet = selectValMap.entrySet();
		for (Map.Entry<String, List<Object>> entry : entrySet) {
		    String feaureId = entry.getKey();
            List<Object> valList = entry.getValue();
            // A group survives only if its featurenumberid string matches some featureid id with a
            // non-empty number. Rows with featurenumberid "100" holding A1 and A2, plus featureid
            // {id 100, number COLOR}, give COLOR -> [A1, A2]; groups without such a match are
            // dropped.
            String featureNum = idToNumMap.get(feaureId);
            if(featureNum != null && !"".equals(featureNum)){
                retMap.put(featureNum,valList);
            }
		}
		return retMap;
	}
}
