/*
 * Builds the text of a configuration rule from a collection of entry rows. autoCreateRule joins
 * the text that createRule makes for each row with spaces and ends the whole with a semicolon.
 * Each row contributes its left bracket, feature number, comparison operator, value, right
 * bracket, a space and its link word, and any missing field counts as empty.
 */
package kd.mmc.pdm.business.proconfig.charaRule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CharaRuleAutoCreateBusiness {
	public static CharaRuleAutoCreateBusiness autoCreateBusiness = null;
	
	private CharaRuleAutoCreateBusiness(){

	}
	
	/**
	 * 获取CharaRuleAutoCreateBusiness 实例
	 */
	public static CharaRuleAutoCreateBusiness getInstance(){
		// The single instance is created on the first call and reused after that.
		if(autoCreateBusiness ==null)
		{
			autoCreateBusiness = new CharaRuleAutoCreateBusiness();
		}
		return autoCreateBusiness;
	}
	
	/**
	 * 自动创建配置规则
	 * @param entryCol
	 */
	public String autoCreateRule(DynamicObjectCollection entryCol){
		// Null or empty input returns an empty string, without the closing semicolon.
		if(entryCol ==null || entryCol.isEmpty())
		{
			return "";
		}
		StringBuilder retSb = new StringBuilder();
		for(int i=0;i<entryCol.size();i++){
			DynamicObject entryObj = entryCol.get(i);
			if(retSb.length()>0){
				retSb.append(" ");
			}
			retSb.append(createRule(entryObj));
		}
		retSb.append(";");
		return retSb.toString();
	}

	/**
	 * 创建配置规则
	 * @param entryObj
	 */
	private String createRule(DynamicObject entryObj) {
		StringBuilder sb = new StringBuilder();
		String leftbracket = entryObj.getString("leftbracket")==null? "":entryObj.getString("leftbracket");
		DynamicObject feaureObj = entryObj.getDynamicObject("featureid");
		String featureNum =feaureObj==null ? "":feaureObj.getString("number");
		String featuretype = feaureObj==null ? "":feaureObj.getString("featuretype");
		String compare =entryObj.getString("compare")==null? "":entryObj.getString("compare");
		String value =entryObj.getString("value")==null? "":entryObj.getString("value");
		String rightbracket =entryObj.getString("rightbracket")==null? "":entryObj.getString("rightbracket");
		String link=entryObj.getString("link")==null? "":entryObj.getString("link");
		sb.append(leftbracket);
		sb.append(featureNum);
		sb.append(compare);
		// Values of features of type "B" are written bare, and every other type, including a
		// missing feature, gets single quotes. For example, "(", COLOR, "=", RED, ")" and "and"
		// give "(COLOR='RED') and".
		if(!"B".equals(featuretype)){
			sb.append("'");
			sb.append(value);
			sb.append("'");
		}else{
			sb.append(value);
		}
		sb.append(rightbracket);
		sb.append(" ");
		sb.append(link);
		return sb.toString();
	}

}
