/*
 * Runs a configuration-matrix lookup for one table. action pops the argument list built by SETVAL
 * operators, queries ConfigMatrixSearchBusiness with the field/value conditions, and pushes a JSON
 * object that maps field names to value lists. An "@ALL" argument asks for every returned field
 * except those already filtered by a value. Without it, only field-to-field pairs (isFieldOp true)
 * appear, and each side of a pair borrows the other's list when its own is missing.
 */
package kd.mmc.pdm.business.formula.token;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.proconfig.configMatrix.ConfigMatrixSearchBusiness;

public class TableToken implements IToken {
    private String tableName;

    private boolean isAllField = false;

    public TableToken(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void action(ExprContext ctx) {
        // Takes the Object[] of arguments on top of the stack (a single argument comes alone); each
        // element is either "@ALL" or a JSON object carrying field, value and isFieldOp.
        Object top = ctx.pop();
        Object[] params = top instanceof Object[] ? (Object[]) top : new Object[] {top};

        List<Object> newParamsList = new ArrayList<>(params.length);
        Set<String> filterFieldSet = new HashSet<>(params.length);

        // "@ALL" is dropped from the query conditions and every other argument is kept; the fields
        // of value filters (isFieldOp false) are recorded so the all-fields result can leave them
        // out.
        for(int i = 0;i<params.length;i++){
            //取出的元素为@ALL时，表示 配置矩阵表中的所有字段
            String objStr = params[i].toString();
            if("@ALL".equals(objStr)){
                this.isAllField = true;
            }
            else{
                // Each non-@ALL argument must be JSON text with a boolean isFieldOp, as setValue
                // produces; if the flag were missing, unboxing it would throw.
                JSONObject obj = JSONObject.parseObject(params[i].toString());
                boolean isFieldOp = obj.getBoolean("isFieldOp");
                if(!isFieldOp){
                    String field = obj.getString("field");
                    filterFieldSet.add(field);
                }
                newParamsList.add(params[i]);
            }
        }

        Object[] newParams = newParamsList.toArray(new Object[newParamsList.size()]);

        ConfigMatrixSearchBusiness business = new ConfigMatrixSearchBusiness(this.tableName);

        // The result maps each field name to its list of values; a null list is replaced by an
        // empty one in the all-fields branch.
        Map<String, List<Object>> retMap = business.findConfigMatrixByFieldAndVal(newParams);

        JSONObject retObj = new JSONObject();

        if(this.isAllField){
            Set<Map.Entry<String, List<Object>>> ConfigMatrixSet = retMap.entrySet();

            for(Map.Entry<String, List<Object>> entry:ConfigMatrixSet){
                String field = entry.getKey();
                if(filterFieldSet.contains(field)) continue;
                List<Object> valList =entry.getValue();
                if(valList==null)
                    valList = new ArrayList<Object>();
                retObj.put(field,valList);
            }
        }
        else{

            for(int i = 0;i<newParams.length;i++){
                JSONObject obj = JSONObject.parseObject(newParams[i].toString());
                boolean isFieldOp = obj.getBoolean("isFieldOp");
                // Only field-to-field pairs are output in this branch. Example: for field A with
                // value B, where A→[x] was found and B is missing, both A and B get that same
                // list; when neither was found, both share one new empty list.
                if(isFieldOp){
                    String field1 = obj.getString("field");
                    String field2 = obj.getString("value");
                    List<Object> featureNumList1 = retMap.get(field1);
                    List<Object> featureNumList2 = retMap.get(field2);
                    if(featureNumList1==null && featureNumList2!=null)
                        featureNumList1 = featureNumList2;
                    else if(featureNumList1!=null && featureNumList2==null)
                        featureNumList2 = featureNumList1;
                    else if(featureNumList1==null && featureNumList2==null)
                        featureNumList1  = featureNumList2 = new ArrayList<>();
                    retObj.put(field1,featureNumList1);
                    retObj.put(field2,featureNumList2);
                }
            }

        }

        // A single JSON object replaces the popped arguments on the stack.
        ctx.getStack().push(retObj);
    }

    @Override
    public TokenType getType() {
        return TokenType.TABLE;
    }

    @Override
    public String toString() {
        return " table " + this.tableName;
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {

    }
}
