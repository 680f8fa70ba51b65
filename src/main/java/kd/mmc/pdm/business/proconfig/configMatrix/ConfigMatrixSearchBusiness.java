/*
 * Loads one configuration matrix, identified by the number passed to the constructor, and narrows
 * its rows by requested feature values to find the values other features may take.
 * searchConfigMatrix reads every row of that matrix from the database. getConfigMatrix runs
 * filterMatrix once for each parameter that is not a field operation; each pass keeps only the
 * whole row groups whose values for that feature equal the requested set. It then returns the rows
 * of the first surviving group, and findConfigMatrixByFieldAndVal regroups those rows into a list
 * of values per feature number.
 */
package kd.mmc.pdm.business.proconfig.configMatrix;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.mmc.pdm.common.util.MMCUtils;

public class ConfigMatrixSearchBusiness {
	/**
	 * Matrix number matched against a.fnumber in searchConfigMatrix and shown in the not-found
	 * message.
	 */
	private String tableName;
	
	public ConfigMatrixSearchBusiness(String tableName){
		this.tableName = tableName;
	}
	/**
	 * 特征与特征值事件
	 * @param params[{"field":"B.TSM", "value":100,"isFieldOp":false},{"field":"B.TEST", "value":120,"isFieldOp":false},{"field":"B.POWER", "value":null,"isFieldOp":true}]
	 * @return Map<特征编码,List<特征可取值>>
	 */
	public Map<String,List<Object>> findConfigMatrixByFieldAndVal(Object[] params){
		Map<String,List<Object>> retMap = new HashMap<String,List<Object>>(64);
		//根据字段和字段值获取配置矩阵
		List<Map<String, Object>> retList=getConfigMatrix(params);
		if(retList==null || retList.isEmpty())
		{
			return retMap;
		}
		for(int i=0;i<retList.size();i++)
		{
			Map<String, Object> entryObj =retList.get(i);
			String featureNum =String.valueOf(entryObj.get("FEATURENUM"));
			String featureValType =String.valueOf(entryObj.get("FEATUREVALTYPE"));
			Object featurevalue = entryObj.get("FEATUREVALUE");
			// Values of type B are returned as BigDecimal, so "100" becomes 100; null or empty
			// becomes null, and non-numeric text throws NumberFormatException.
			if("B".equals(featureValType)){
				featurevalue = featurevalue==null || "".equals(featurevalue) ? null :new BigDecimal(featurevalue.toString());
			}
			List<Object> featureNumList = retMap.get(featureNum);
			if(featureNumList ==null){
				featureNumList = new ArrayList<Object>(32);
			}
			// A null value prints as "null", so it is kept as a null element; only an empty non-B
			// value is skipped. The key is put either way, so a feature with no kept values maps
			// to an empty list.
			if(!"".equals(String.valueOf(featurevalue))){
				featureNumList.add(featurevalue);
			}
			retMap.put(featureNum, featureNumList);
		}
		return retMap;
	}
	
	/**
	 * 根据字段和字段值获取配置矩阵
	 * @param params
	 */
	public List<Map<String, Object>> getConfigMatrix(Object[] params){
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(64);
		// A null parameter array returns an empty list without querying.
		if(params ==null)
		{
			return retList;
		}
		List<Map<String, Object>> matrixMap = searchConfigMatrix();
		if(matrixMap ==null || matrixMap.isEmpty()){
			throw new KDBizException(String.format(ResManager.loadKDString("配置矩阵%s不存在。","ConfigMatrixSearchBusiness_0","mmc-pdm-business",new Object[0]),tableName));
		}
		//1.循环参数params，通过过滤配置矩阵，获取最后配置矩阵
		List<Map<String,Object>> matrixMapTmp = matrixMap;
		for(int i=0; i<params.length;i++){
			// Each parameter is parsed from its toString text, so each must print as a JSON object
			// with field, value and isFieldOp.
			JSONObject obj = JSONObject.parseObject(params[i].toString());
			//非字段操作
			boolean isFieldOp = obj.getBoolean("isFieldOp");
			// Passes compose, each working on the previous result, so surviving groups must match
			// every non-field parameter; field-operation entries such as B.POWER in the example do
			// not filter.
			if(!isFieldOp){
				matrixMapTmp = filterMatrix(matrixMapTmp,obj); 
			}
		}
		//2.获取特征组一样数据
		for(int i=0; i<matrixMapTmp.size();i++){
			Map<String, Object> entryObj = matrixMapTmp.get(i);
			String groupNo = String.valueOf(entryObj.get("FEATUREGROUP"));
			List<Map<String,Object>> sameGroupData = getTheSameGroupData(matrixMapTmp,groupNo);
			if(!sameGroupData.isEmpty()){
				retList.addAll(sameGroupData);
				break;
			}
		}
		return retList;
	}
	
	/**
	 * 获取相同组号特征
	 * @param matrixMap
	 * @param groupNo
	 */
	private List<Map<String,Object>> getTheSameGroupData(List<Map<String,Object>> matrixMap, String groupNo){
		List<Map<String,Object>> retList = new ArrayList<Map<String,Object>>(128);
		if(matrixMap.isEmpty()){
			return retList;
		}
		for(int i=0; i<matrixMap.size();i++){
			Map<String, Object> entryObj = matrixMap.get(i);
			String group = String.valueOf(entryObj.get("FEATUREGROUP"));
			// Groups are compared as text, so rows with a null group all fall into the group
			// "null".
			if(groupNo !=null && groupNo.equals(group)){
				retList.add(entryObj);
			}
		}
		return retList;
	}
	
	/**
	 * 过滤配置矩阵
	 * @param matrixMap
	 * @param reqObj
	 */
	private List<Map<String, Object>> filterMatrix(List<Map<String, Object>> matrixMap,
			JSONObject reqObj) {
		List<Map<String, Object>> retMap = new ArrayList<Map<String, Object>>(128);
		String field = reqObj.getString("field");
		Object valueStr = reqObj.get("value"); 
		String[] valArray = getValArray(valueStr);
		// A null, empty or "[]" value removes every row, which empties all later passes and the
		// final result.
		if(valArray.length<=0){
			return retMap;
		}
		String value =valArray[0];
		for(int i=0; i<matrixMap.size();i++){
			Map<String, Object> entryObj = matrixMap.get(i);
			String featureNum = String.valueOf(entryObj.get("FEATURENUM"));
			String featurevalue = String.valueOf(entryObj.get("FEATUREVALUE"));
			String groupNo = String.valueOf(entryObj.get("FEATUREGROUP"));
			// A group is added once for each of its rows that matches the first value, so two such
			// rows in one group add the group twice.
			if(field != null && value != null && field.equals(featureNum)&& value.equals(featurevalue)){
				List<Map<String, Object>> sameGroupData = getTheSameGroupData(matrixMap, groupNo);
				//判断特征组数据是否与传入的特征值一致
				boolean retFlag = filterGroupData(sameGroupData,field,valArray);
				if(retFlag){
					retMap.addAll(sameGroupData);
				}
			}
		}
		return retMap;
	}
	
	/**
	 * 过滤特征组
	 * @param sameGroupData
	 * @param field
	 * @param valArray
	 */
	private boolean filterGroupData(List<Map<String, Object>> sameGroupData, String field,
			String[] valArray) {
		boolean retFlag = false;
		if(sameGroupData.isEmpty() || valArray.length<=0){
			return retFlag;
		}
		//组数据的特征字段个数与数组长度
		int count =  getFieldValCount(sameGroupData,field);
		if(valArray.length != count){
			return retFlag;
		}
		for(int i=0;i<valArray.length;i++){
			boolean flag = false;
			// Trimming drops spaces left by the comma split, such as " 120" from "100, 120"; the
			// stored values are not trimmed.
			String val = valArray[i].trim();
			for(Map<String, Object> map : sameGroupData){
				String featurenum = String.valueOf(map.get("FEATURENUM"));
				String featurevalue = String.valueOf(map.get("FEATUREVALUE"));
				//获取每个val的值与是否与组里面的值一样
				if(featurenum.equals(field) && !"".equals(featurevalue)){
					if(val.equals(featurevalue)){
						flag=true;
						break;
					}
				}
			}
			// Stops at the first requested value that is not found in the group.
			if(flag==false){
				retFlag = false;
				break;
			}else{
				retFlag = true;
			}
		}
		return retFlag;
	}
	
	/**
	 * 获取组数据包含特征字段数个数
	 * @param sameGroupData
	 * @param field
	 */
	private int getFieldValCount(List<Map<String, Object>> sameGroupData, String field) {
		Set<String> retSet = new HashSet<String>(16);
		if(sameGroupData.isEmpty()){
			return 0;
		}
		for(Map<String, Object> map : sameGroupData){
			String featurenum = String.valueOf(map.get("FEATURENUM"));
			String featurevalue = String.valueOf(map.get("FEATUREVALUE"));
			if(featurenum.equals(field) && !"".equals(featurevalue)){
				retSet.add(featurevalue);
			}
		}
		return retSet.size();
	}
	
	/**
	 * 获取特征字段值数组
	 * @param value
	 */
	private String[] getValArray(Object value){
		List<String> retList = new ArrayList<String>(10);
		if(value ==null){
			return retList.toArray(new String[0]);
		}
		// A JSON array is copied element by element. Any other value is read as text, its brackets
		// removed and split on commas, so "[100,120]" gives "100" and "120".
		if(value instanceof JSONArray){
			List<Object> list = (JSONArray)value;
			//数组元素可能为数值，逐个转为字符串
			String[] valArray = new String[list.size()];
			for(int i=0;i<list.size();i++){
				valArray[i] = String.valueOf(list.get(i));
			}
			return valArray;
		}
		else{
			String valueStr = value.toString();
			String valueTmp = valueStr.replace("[", "").replace("]", "");
			if(valueTmp ==null || "".equals(valueTmp)){
				return retList.toArray(new String[0]);
			}
			String[] valArray = valueTmp.split(",");
			return valArray;
		}
	}

	/**
	 * 从数据库查询配置矩阵
	 */
	private List<Map<String, Object>> searchConfigMatrix() {
		List<Object> numSet = new ArrayList<Object>(8);
		numSet.add(tableName);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select",new Object[0]);
			sb.append(" a.fnumber matrixnumber,c.fnumber featurenum,c.ffeaturetype featurevaltype,b.ffeaturevalue featurevalue,b.frowindex rowindex,b.fgroup featureGroup",new Object[0]);
		sb.append(" from t_mpdm_confmatrix a ",new Object[0]);
		sb.append(" inner join t_mpdm_confmatrixentryval b on a.fid =b.fid ",new Object[0]);
		sb.append(" inner join t_pdm_featuredefinition c on b.ffeaturecolumnid = c.fid ",new Object[0]);
		sb.append(" where  ",new Object[0]);
		// The matrix number is bound as the single element of an IN list.
		sb.appendIn("a.fnumber", numSet);
		// Runs on the scm route, and MMCUtils.parseToList turns the result rows into maps.
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(),new DBRoute("scm"),sb);
		List<Map<String, Object>> retMap = MMCUtils.parseToList(dataSet);
		return retMap;
	}

}
