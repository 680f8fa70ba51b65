/*
 * Evaluates one comparison or assignment operator of a formula against the context's operand
 * stack. action pops one or two operands, computes a result and pushes it back, so the left
 * operand must be pushed before the right. Comparisons yield a Boolean, while SETVAL yields a JSON
 * object of field, value and isFieldOp that TableToken later parses. When the left operand is an
 * ArrayList (a multi-valued field), ordering and equality tests pass if any element passes, and IN
 * and LIKE test each element of any List the same way. Values that read as numbers compare by
 * value, other values as text.
 */
package kd.mmc.pdm.business.formula.token;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;

import org.json.JSONObject;

public class OperatorToken implements IToken {
    /**
     * Set once at construction; it selects both the branch taken in action and the text returned
     * by toString.
     */
    private OperatorType type;

    /**
     * Written through setIsFieldOp and read only by setValue, which copies it into the SETVAL
     * result so TableToken can tell a field-to-field link (true) from a field-to-value filter
     * (false).
     */
    public boolean isFieldOp = false;

    public OperatorToken(OperatorType type) {
        this.type = type;
    }

    @Override
    public void action(ExprContext ctx) {

        // The right operand was pushed last, so it comes off the stack first.
        Object rightOperand = ctx.getStack().pop();

        Object leftOperand = null;
        // ISNULL, ISNOTNULL and NOT are unary: they consume a single stack entry, and leftOperand
        // stays null for them.
        if (type != OperatorType.ISNULL && type != OperatorType.ISNOTNULL && type != OperatorType.NOT)
            leftOperand = ctx.getStack().pop();

        // Starts as false; ISNULL and ISNOTNULL have no case in the switch below, so the null test
        // here is their final result.
        Object compareValue = false;
        if (rightOperand == null) {
            if (type == OperatorType.ISNULL)
                compareValue = true;
        } else {
            if (type == OperatorType.ISNOTNULL)
                compareValue = true;
        }

        switch (type) {
            case SETVAL:
                compareValue = setValue(rightOperand, leftOperand);
                break;
            case EQUALS:
                compareValue = isEquals(rightOperand, leftOperand);
                break;
            case NOTEQUALS:
                compareValue = !isEquals(rightOperand, leftOperand);
                break;
            case NOT:
                // NOT compares against true, which isEquals turns into 1, so the result is false
                // only when the operand is true or its text is "1". For example, false becomes 0,
                // "0" differs from "1", and NOT false gives true; NOT null also gives true.
                compareValue = !isEquals(rightOperand, true);
                break;
            case LESS:
                // Null ranks below every value: null < x is true, while x < null and null < null
                // are false.
                if (rightOperand == null && leftOperand == null)
                    compareValue = false;
                else if (rightOperand == null)
                    compareValue = false;
                else if (leftOperand == null)
                    compareValue = true;
                else {
                    //若变量值类型为ArrayList，则该字段的属性值为多选类型，
                    // 判断多选属性值列表中是否有属性值符合该条件 ：小于
                    if (leftOperand instanceof ArrayList){
                        // Any-match over the elements: the result stays false for an empty list
                        // and the loop stops at the first element that passes. Example: ["5","20"]
                        // < "10" is true because 5 < 10.
                        compareValue = false;
                        List<Object> paramsList = (ArrayList<Object>)leftOperand;
                        for(int i = 0;i<paramsList.size();i++){
                            String val = paramsList.get(i).toString();
                            compareValue = (compare(val, rightOperand) < 0);

                            if((Boolean) compareValue) break;

                        }
                    }


                    else
                        compareValue = compare(leftOperand, rightOperand) < 0;
                }
                break;
            case EQUALSLESS:
                // Uses the same null ranking as LESS, except that two nulls count as equal, so
                // null <= null is true.
                if (rightOperand == null && leftOperand == null)
                    compareValue = true;
                else if (rightOperand == null)
                    compareValue = false;
                else if (leftOperand == null)
                    compareValue = true;
                else {

                    //若变量值类型为ArrayList，则该字段的属性值为多选类型，
                    // 判断多选属性值列表中是否有属性值符合该条件 ：小于等于
                    if (leftOperand instanceof ArrayList){
                        compareValue = false;
                        List<Object> paramsList = (ArrayList<Object>)leftOperand;
                        for(int i = 0;i<paramsList.size();i++){
                            String val = paramsList.get(i).toString();
                            compareValue = (compare(val, rightOperand) <= 0);

                            if((Boolean) compareValue) break;

                        }
                    }


                    else
                        compareValue = compare(leftOperand, rightOperand) <= 0;

                }
                break;
            case OVER:
                // Null ranks lowest here too: x > null is true, while null > x and null > null are
                // false.
                if (rightOperand == null && leftOperand == null)
                    compareValue = false;
                else if (rightOperand == null)
                    compareValue = true;
                else if (leftOperand == null)
                    compareValue = false;
                else {

                    //若变量值类型为ArrayList，则该字段的属性值为多选类型，
                    // 判断多选属性值列表中是否有属性值符合该条件 ：大于
                    if (leftOperand instanceof ArrayList){
                        compareValue = false;
                        List<Object> paramsList = (ArrayList<Object>)leftOperand;
                        for(int i = 0;i<paramsList.size();i++){
                            String val = paramsList.get(i).toString();
                            compareValue = (compare(val, rightOperand) > 0);

                            if((Boolean) compareValue) break;

                        }
                    }
                    else {

                        // 若rightOperand 是浮点数，则使用字符串会比较错误。例如1.3 > 12.4,
                        // 使用字符串比较结果是同意，同DB端的运算结果是不同意
                        // 若比较的是字符串，且是纯粹的数字，此处使用浮点数比较也是没问题的
                        BigDecimal left,right;
                        // When both sides parse as numbers they compare by value, so 9 > 10 is
                        // false even though the text "9" sorts after "10".
                        try {
                            left = new BigDecimal(leftOperand.toString());
                            right = new BigDecimal(rightOperand.toString());
                        }catch(NumberFormatException e){
                            //若操作对象是字符串
                            compareValue = leftOperand.toString().compareTo(rightOperand.toString()) > 0;
                            // Leaves the switch at once, skipping the BigDecimal comparison below,
                            // whose operands were never assigned.
                            break;
                        }
                        compareValue = left.compareTo(right)>0;
                    }
                }
                break;
            case EQUALSOVER:
                // Uses the same null ranking as OVER, with null >= null counted as true.
                if (rightOperand == null && leftOperand == null)
                    compareValue = true;
                else if (rightOperand == null)
                    compareValue = true;
                else if (leftOperand == null)
                    compareValue = false;
                else {

                    //若变量值类型为ArrayList，则该字段的属性值为多选类型，
                // 判断多选属性值列表中是否有属性值符合该条件 ：大于等于
                  if (leftOperand instanceof ArrayList){
                    compareValue = false;
                    List<Object> paramsList = (ArrayList<Object>)leftOperand;
                    for(int i = 0;i<paramsList.size();i++){
                        String val = paramsList.get(i).toString();
                        compareValue = (compare(val, rightOperand) >= 0);

                        if((Boolean) compareValue) break;

                    }
                   }

                  else
                    compareValue = compare(leftOperand, rightOperand) >= 0;

                }
                break;
            case IN:
                // The right operand must be an array holding the candidate set; it is passed
                // first, matching in's parameter order.
                compareValue = in(rightOperand, leftOperand);
                break;
            case NOTIN:
                compareValue = !in(rightOperand, leftOperand);
                break;
            case LIKE:
                compareValue = like(rightOperand, leftOperand);
                break;
            case NOTLIKE:
                compareValue = !like(rightOperand, leftOperand);
            // Operators with no case here, such as PLUS or BETWEEN, keep the starting value: the
            // null test for ISNULL and ISNOTNULL, and false for the rest.
            default:
                break;
        }

        // Exactly one result replaces the one or two operands consumed above.
        ctx.getStack().push(compareValue);
    }

    /**
     * Builds the SETVAL result, a JSON object whose field is the left operand's text and whose
     * value is the right operand, or an empty string when that is null. isFieldOp is always added.
     * With a null left operand, isFieldOp is the only key. TableToken reparses this object's text
     * to build its query.
     */
    private Object setValue(Object rightOperand, Object leftOperand) {

        JSONObject retObj = new JSONObject();
        if(leftOperand!=null){
            retObj.put("field",leftOperand.toString());
            retObj.put("value",rightOperand ==null?"":rightOperand);
        }
        if(getIsFieldOp()){
            retObj.put("isFieldOp",true);
        }
        else {
            retObj.put("isFieldOp",false);
        }
        return retObj;
    }

    /**
     * Two nulls are equal, and a single null makes the result false. Booleans are first turned
     * into 1 or 0, so true equals the number 1 or the text "1". Otherwise the values match by
     * text, so the number 5 equals the string "5".
     */
    private boolean isEquals(Object rightOperand, Object leftOperand) {
        boolean compareValue;
        if (rightOperand == null && leftOperand == null)
            compareValue = true;
        else if (rightOperand == null)
            compareValue = false;
        else if (leftOperand == null)
            compareValue = false;
        else {
            if (rightOperand instanceof Boolean)
                rightOperand = (boolean) rightOperand ? 1 : 0;

            if (leftOperand instanceof Boolean)
                leftOperand = (boolean) leftOperand ? 1 : 0;

            //若变量值类型为ArrayList，则该字段的属性值为可多选类型，
            // 判断多选属性值列表中是否有任意属性值就是该条件 ：等于
            if (leftOperand instanceof ArrayList){
                // List membership uses contains, which calls equals on the element objects rather
                // than comparing text, so an Integer 1 made from true does not match a String "1"
                // element.
                List<Object> paramsList = (ArrayList<Object>)leftOperand;
                if (paramsList.contains(rightOperand)){
                    compareValue = true;
                }
                else{
                    compareValue = false;
                }
            }
            else {
                compareValue = rightOperand.toString().equals(leftOperand.toString());
            }
        }
        return compareValue;
    }

    /**
     * True when the left operand equals any element of the array rightOperand, matched with equals
     * rather than by text. A List on the left passes if any of its elements is in the array,
     * checked recursively, so an empty list gives false. A null left operand never matches.
     * rightOperand must be a non-null array, because Array.getLength rejects anything else.
     */
    private boolean in(Object rightOperand, Object leftOperand) {
        if (leftOperand instanceof List) {
            return ((List<?>) leftOperand).stream().anyMatch(v -> in(rightOperand, v));
        }
        boolean compareValue = false;

        int len = Array.getLength(rightOperand);
        for (int i = 0; i < len; i++) {
            Object operand = Array.get(rightOperand, i);
            if (leftOperand != null && leftOperand.equals(operand)) {
                compareValue = true;
                break;
            }
        }
        return compareValue;
    }

    /**
     * SQL-style match with % allowed only at the ends: "%ab%" means contains, "%ab" means ends
     * with, "ab%" means starts with, and no % means exact equality. A lone "%" matches any text.
     * Because of the casts, both operands must be Strings or null; two nulls match, while a single
     * null does not. A List left operand matches if any of its elements does.
     */
    private boolean like(Object rightOperand, Object leftOperand) {
        if (leftOperand instanceof List) {
            return ((List<?>) leftOperand).stream().anyMatch(v -> like(rightOperand, v));
        }
        String content = (String) leftOperand;
        String value = (String) rightOperand;
        boolean compareValue;
        if (value == null && content == null)
            compareValue = true;
        else if (value == null || content == null)
            compareValue = false;
        else if (value.startsWith("%") && value.endsWith("%"))
            compareValue = content.contains(value.length() > 1 ? value.substring(1, value.length() - 1) : "");
        else if (value.startsWith("%"))
            compareValue = content.endsWith(value.substring(1));
        else if (value.endsWith("%"))
            compareValue = content.startsWith(value.substring(0, value.length() - 1));
        else
            compareValue = content.equals(value);
        return compareValue;
    }

    // Numbers (and texts that read as numbers) compare by value, other values as text.
    private static int compare(Object left, Object right) {
        try {
            // BigDecimal.compareTo ignores scale, so "1.0" and "1" compare equal. "abc" against
            // "10" fails to parse and falls back to text order. Callers rule out null operands
            // before calling.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        } catch (NumberFormatException e) {
            return left.toString().compareTo(right.toString());
        }
    }

    public OperatorType getOperatorType() {
        return this.type;
    }

    @Override
    public TokenType getType() {
        TokenType en = TokenType.OPERATOR;
        return en;
    }

    /**
     * Reports the flag set through setIsFieldOp; setValue reads it when building the SETVAL
     * result.
     */
    public boolean getIsFieldOp(){
        return this.isFieldOp;
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {
        this.isFieldOp = isFieldOp;
    }

    @Override
    public String toString() {
        // Renders the operator as expression text; it covers more operators than action evaluates,
        // and the fallback text marks a type with no case here.
        switch (type) {
            case SETVAL:
                return " = ";
            case EQUALS:
                return " == ";
            case NOTEQUALS:
                return " <> ";
            case NOT:
                return " ! ";
            case LESS:
                return " < ";
            case EQUALSLESS:
                return " <= ";
            case OVER:
                return " > ";
            case EQUALSOVER:
                return " >= ";
            case IN:
                return " IN ";
            case NOTIN:
                return " NOT IN ";
            case LIKE:
                return " LIKE ";
            case NOTLIKE:
                return " NOT LIKE ";
            case BETWEEN:
                return " BETWEEN ";
            case NOTBETWEEN:
                return " NOT BETWEEN ";
            case PLUS:
                return " + ";
            case MINUS:
                return " - ";
            case MULTIPLE:
                return " * ";
            case DIVIDE:
                return " / ";
            case REMAINDER:
                return " % ";
            case ISNULL:
                return " IS NULL";
            case ISNOTNULL:
                return " IS NOT NULL";
            default:
                return " __UNRESOLVED_OPERATOR_TYPE__";
        }
    }
}
