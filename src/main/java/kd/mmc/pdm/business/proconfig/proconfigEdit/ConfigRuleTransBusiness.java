/*
 * Turns feature rule formulas into Java-like source text that assigns formula_result. parseRule
 * clears valueMap and dispatches on formula type. Type A builds a boolean if/else from a
 * condition. Type B splits an assignment from its "if" condition and builds an if/else that
 * assigns a JSON description or an empty string. Any other type yields an empty string. Conditions
 * pass through fixed steps: quoted literals are swapped for random UUID placeholders, $X. prefixes
 * are stripped, and/or/not and = become Java operators, and the placeholders are finally put back,
 * so the operator rewrites never touch literal text.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 特征规则转换类
 * 提取特征公式中的逻辑运算符例如（and,or）,并进行转换
 */
public class ConfigRuleTransBusiness {
    /**
     * This is a lazily created singleton, and valueMap is shared state.
     * getInstance and parseRule are synchronized so concurrent calls do not share placeholders.
     */
    private static ConfigRuleTransBusiness configRuleTransBusiness;
    private static final Pattern IF_PATTERN = Pattern.compile("\\bif\\b");
    /**
     * Maps each UUID placeholder to the quoted literal it replaced, quotes included. dealValue
     * fills it, retSetValue reads it, and parseRule clears it, so it holds only the current
     * parse's literals.
     */
    private Map<String,String> valueMap = new HashMap<>(100);
    private ConfigRuleTransBusiness() {
    }

    public static synchronized ConfigRuleTransBusiness getInstance() {
        if (configRuleTransBusiness == null) {
            configRuleTransBusiness = new ConfigRuleTransBusiness();
        }
        return configRuleTransBusiness;
    }

    /**
     * 规则转换
     * @param formulatype 公式种类
     * @param formulaSrc 原公式
     * @return
     */
    public synchronized String  parseRule(String formulatype,String formulaSrc){
        // Nothing is cleared between the outer type B work and the nested getQuestionRule call,
        // because both run inside this one call.
        valueMap.clear();
        String retStr = "";
        // Null input gives null, while type C and unknown types give the empty string, so callers
        // see both.
        if(formulatype == null || formulaSrc == null){
            return null;
        }
        switch (formulatype) {
            case "A":
                retStr =  getQuestionRule(formulaSrc);
                break;
            case "B":
                retStr =  getProcessRule(formulaSrc);
                break;
            case "C":
                break;
            default:
                break;
        }
        return retStr;
    }

    /**
     * 特征筛选
     * 目前格式类型：$XXXX.字段= 'ddd' or $XXXX.字段= 'ddd' and $XXXX.字段= 'ddd' or  $XXXX.字段= 'ddd'
     * 格式转换为
     * if(条件){
     *   formula_result = true;
     * }
     * 条件格式转换为：JAVA 格式:
     * $XXXX.字段=’ddd ’ => (表达式变量=${表达式结果})
     * $XXXX.字段=’ddd ’ && $XXXX.字段=’ddd ’=> (表达式变量=${表达式结果} && 表达式变量=${表达式结果})
     */
    private String getQuestionRule(String formulaSrc){
        // Literals are hidden first so that dealKeyWord cannot strip '$' or '.' inside a value and
        // getNewLogic cannot rewrite "and" or "=" inside one. Trace: "$F.color = 'red' and $F.size
        // = 'L'" becomes "color = u1 and size = u2", then "color == u1 && size == u2", then "color
        // == 'red' && size == 'L'".
        String noValueStr = dealValue(formulaSrc);
        noValueStr = noValueStr == null ? "" : noValueStr;
        String noKeyworkStr = dealKeyWord(noValueStr);
        noKeyworkStr = noKeyworkStr == null ? "" : noKeyworkStr;
        String newLogicStr = getNewLogic(noKeyworkStr);
        // 替换UUID
        String retStr = retSetValue(newLogicStr);

        // getProcessRule depends on the exact texts "formula_result = true" and "formula_result =
        // false" written here, because it swaps them by string replacement.
        StringBuilder sb = new StringBuilder();
        sb.append("if(");
        sb.append(retStr);
        sb.append("){ \n");
        sb.append("     formula_result = true;\n");
        sb.append(" }else{ \n");
        sb.append("     formula_result = false; \n");
        sb.append("} \n");
        return sb.toString();
    }
    /**
     * 要素赋值
     * 公式格式：赋值部分 if 条件部分
     * 赋值部分为 $SET_DEFAULT(formula_result,字段,值) 或 $SELF.字段 = 值
     * 转换为
     * if(条件){
     *  formula_result = 赋值json;
     * }else{
     *  formula_result = "";
     * }
     */
    private String getProcessRule(String formulaSrc){
        String questoin;
        String value;
        //if前的字符串
        String lowerStr = formulaSrc.toLowerCase();
        Matcher ifMatcher = IF_PATTERN.matcher(lowerStr);
        int index = ifMatcher.find() ? ifMatcher.start() : -1;
        if(index < 0){
            value = formulaSrc;
            questoin = null;
        }else{
            // index - 1 drops the character just before "if", normally a space. For example,
            // "$SELF.a = 1 if $X.b='c'" gives the value "$SELF.a = 1". An "if" at position 0 gives
            // an empty value. The match is case-insensitive and only hits "if" as a whole word.
            value = formulaSrc.substring(0,Math.max(index -1, 0));
            // Takes everything after the two letters "if", for example " $X.b='c'"; the leading
            // space is harmless in the condition.
            questoin = formulaSrc.substring(index+2);
        }
        //判断赋值类型
        int indexFlag = value.indexOf("$SET_DEFAULT");
        // The marker checks are case-sensitive and need the marker at the very start of the value.
        // When the check passes, indexFlag is 0, so substring(12) drops exactly the 12-character
        // marker: "$SET_DEFAULT(formula_result,color,'red')" leaves
        // "(formula_result,color,'red')".
        if(value.startsWith("$SET_DEFAULT")){
            value = value.substring(indexFlag + 12);
            value = dealDefaultValue(value);
        }else if(value.startsWith("$SELF")){
            // 转json对象
            value = dealKeyWord(value);
            //SELF.goodscouse =1
            JSONObject obj = new JSONObject();
            // Trace: "$SELF.goodscouse=1" becomes "goodscouse=1", which gives
            // {"field":"goodscouse","QCP":"=","value":"1","type":"set_value"}. Without an "=", the
            // result is "{}", and parts after a second "=" are ignored.
            String[] fieldVal = value.split("=");
            if(fieldVal.length >= 2){
                obj.put("field",fieldVal[0]);
                obj.put("QCP","=");
                String tmpVal = fieldVal[1];
                if(tmpVal != null){
                    tmpVal = tmpVal.trim().replace("'","");
                }
                obj.put("value",tmpVal);
                obj.put("type","set_value");
            }
            value = obj.toString();
        }else{
            // Any other assignment form becomes a two-character empty JSON string literal, so
            // formula_result is assigned "".
            value = "\"\"";
        }
        String retStr;
        if(questoin == null){
            value = "formula_result = "+value;
            // Without a condition, the result is a bare assignment with no if/else around it.
            retStr = value;
        }else{
            String preCondition =  getQuestionRule(questoin);
            if(preCondition == null){
                String retStr1 = value;
                return retStr1;
            }
            value = "formula_result = "+value;
           // The condition is built as a type A rule. Its true branch then receives the assignment
           // and its false branch the empty string.
           retStr = preCondition.replace("formula_result = true",value).replace("formula_result = false","formula_result = \"\"");
        }
        return retStr;
    }

    /**
     * 处理salorder.goodscouse,text
     * @param defualtStr $SET_DEFAULT后面字符串信息
     * @return
     */
    private String dealDefaultValue(String defualtStr){
        if(defualtStr == null){
            return "";
        }
        defualtStr = defualtStr.trim();
        // Outer parentheses are removed only when both are present: "(formula_result,color,'red')"
        // becomes "formula_result,color,'red'".
        if(defualtStr.startsWith("(") && defualtStr.endsWith(")") && defualtStr.length() >= 3){
            defualtStr = defualtStr.substring(1,defualtStr.length() -1);
        }
        int index = defualtStr.indexOf(',');
        if(index < 0){
            // Text without a comma is returned as is, not as JSON.
            return defualtStr;
        }
        String[] fieldVal = defualtStr.split(",");
        JSONObject obj = new JSONObject();
        // The first part is ignored; the second is the field and the third the value, trimmed and
        // unquoted. "formula_result,color,'red'" gives
        // {"field":"color","QCP":"=","value":"red","type":"set_default"}. Fewer than three parts
        // give "{}".
        if(fieldVal.length >= 3){
            obj.put("field",fieldVal[1]);
            obj.put("QCP","=");
            String value = fieldVal[2];
            if(value != null){
                value = value.trim().replace("'","");
            }
            obj.put("value",value);
            obj.put("type","set_default");
        }
        return obj.toString();
    }

    /**
     * 去掉关键字如$SELF等
     * @param formulaSrc
     * @return
     */
    private String dealKeyWord(String formulaSrc){
        if(formulaSrc == null){
            return "";
        }
        String retStr = formulaSrc;
        // 获取索引
        int index1 = formulaSrc.indexOf('$');
        int index2 = formulaSrc.indexOf('.');
        // Removes every occurrence of the text from the first '$' through the first '.', then
        // repeats. "$A.x = 1 and $B.y = 2" becomes "x = 1 and $B.y = 2", then "x = 1 and y = 2".
        // It stops once the first '.' is not after the first '$'.
        if(index1 >= 0 && index1 < index2){
            String keyword = formulaSrc.substring(index1,index2+1);
            retStr = formulaSrc.replace(keyword,"");
            retStr = dealKeyWord(retStr);
        }
        return retStr;
    }
    /**
     * 处理逻辑运算符
     * @param str
     * @return
     */
    private String getNewLogic(String str){
        if(str == null){
            return "";
        }
        // 处理and运算
        String noAndStr = str.replace(" and "," && ").replace(" AND "," && ")
                .replace(")AND ",") && ")
                .replace(")and ",") && ")
                .replace(" AND(", " && (")
                .replace(" and(", " && (");
        // 处理or运算
        String noOrStr = noAndStr.replace(" or "," || ").replace(" OR "," || ")
                .replace(")OR ",") || ")
                .replace(")or ",") || ")
                .replace(" OR(", " || (")
                .replace(" or(", " || (");
        // 处理非运算
        noOrStr = noOrStr.replace(" not "," !")
                            .replace("not "," !")
                .replace(" NOT ", " !")
                .replace("NOT "," !")
                .replace("NOT(", " !(")
                .replace("not(", " !(");
        // 处理相等
        noOrStr = noOrStr.replace("=","==");
        // The "=" to "==" rewrite turns "!=", ">=", "<=" into "!==", ">==", "<==", and this line
        // undoes that. The rewrite also hits any "=" left outside the quoted literals.
        noOrStr = noOrStr.replace("!=","!").replace(">==", ">=").replace("<==", "<=");
        return noOrStr;
    }
    /**
     * 处理值 返回uuid MAP
     */
    private String dealValue(String str){
        String retStr = str;
        if(str == null){
            return retStr;
        }
        // One placeholder covers every occurrence of the same literal, because replace swaps them
        // all at once. The recursion ends when no complete pair of quotes is left.
        UUID uuid = UUID.randomUUID();
        // 判断是否存在值
        int index1 = str.indexOf("'");
        if(index1 < 0){
            return retStr;
        }
        // 例如：$SELF.orgunit = 'org' and $SELF.accountunit = 'accaunit' and $SELF.materialtype = '2'
        String newStr = str.substring(index1+1);
        int index2 = newStr.indexOf("'");
        if(index2 < 0){
            return retStr;
        }
        // 得到例如：'org'
        String value = str.substring(index1,index1+index2+2);
        valueMap.put(uuid.toString(),value);
        retStr = str.replace(value,uuid.toString());
        if(!retStr.equals(str)){
            retStr = dealValue(retStr);
        }
        return retStr;
    }
    /**
     * 替换为之前请数据
     * @return
     */
    private String retSetValue(String str){
        // 返回字符串
        String retStr = str;
        if(str == null){
            return str;
        }
        Set<Map.Entry<String, String>> set = valueMap.entrySet();
        // UUID placeholders are unique, so the order of map entries does not change the result.
        for (Map.Entry<String, String> entry : set) {
            String keyStr = entry.getKey();
            String valStr = entry.getValue() ;
            if("".equals(retStr)){
                retStr = str.replace(keyStr,valStr);
            }else{
                retStr = retStr.replace(keyStr,valStr);
            }
        }
        return retStr;
    }
}
