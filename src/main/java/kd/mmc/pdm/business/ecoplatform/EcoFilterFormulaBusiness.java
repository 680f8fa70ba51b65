/*
 * Turns the matchentry rows of an exception-handling object into an expression string and
 * evaluates it with FormulaEngine. Each row adds optional opening brackets, a comparison or
 * literal, and optional closing brackets. Every row except the last is followed by && or ||.
 * buildFromulaStr writes field numbers, or a bare true, into the comparisons, and
 * getMatchEntryField lists the source or target field numbers. chkIsMatch substitutes real values
 * from a source object and a target map, then evaluates the text through validFormula. Its results
 * are cached per thread, keyed by the final formula text.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 版本主数据例外处理，匹配字段过滤条件转公式
 */
public class EcoFilterFormulaBusiness {
    /**
     * Created lazily by getInstance. The class keeps no instance fields; its only mutable state is
     * the per-thread cache.
     */
    private static EcoFilterFormulaBusiness business;

    private static final String STR_TRUE = "true";

    private static final String STR_FALSE = "false";

    /**
     * Appended after every token so that brackets, operands and operators never run together in
     * the formula text.
     */
    private static final String STR_NULL = " ";

    private static final Log logger = LogFactory.getLog(EcoFilterFormulaBusiness.class);

    /**
     * Per-thread cache mapping a formula string to its result. Keys are held weakly, so entries
     * are dropped by the garbage collector once no longer referenced elsewhere.
     */
    private static final ThreadLocal<Map<String, Boolean>> matchThreadLocal = new ThreadLocal<>();

    public static EcoFilterFormulaBusiness getInstance() {
        if (business == null) {
            business = new EcoFilterFormulaBusiness();
        }
        return business;
    }

    /**
     * 通过例外处理，过滤条件匹配信息字段，构建公式字符串
     * 
     * @param filterObj
     *            例外处理对象
     * @param isReturnFields
     *            是否返回字段
     * @return 返回公式字符串
     */
    public String buildFromulaStr(DynamicObject filterObj, boolean isReturnFields) {
        // With no match rows the method returns null rather than an empty string, so callers must
        // check for null.
        DynamicObjectCollection coll = filterObj
            .getDynamicObjectCollection("matchentry");
        if (coll == null || coll.isEmpty()) {
            return null;
        }
        StringBuilder formulaStr = new StringBuilder();
        // row counts the rows already written, so a joiner is placed only between rows and never
        // after the last one.
        int row = 0, size = coll.size();
        for (DynamicObject entry : coll) {
            String leftChar = entry.getString("leftchar");
            String srcfieldnumber = entry.getString("srcfieldnumber");
            String condition = entry.getString("condition");
            String tragetfieldnumber = entry.getString("tragetfieldnumber");
            String rightChar = entry.getString("rightchar");
            String orAnd = entry.getString("orand");
            // Example: two rows, the first with leftchar B, fields f1 and f2, condition A and
            // orand A, give "( f1 == f2 ) && " before the second row. When isReturnFields is false
            // the same row gives "( true ) && ".
            formulaStr.append(genChar(leftChar, Boolean.TRUE)).append(STR_NULL); // (
            if (isReturnFields) {
                formulaStr.append(srcfieldnumber).append(STR_NULL);// 源字段
                formulaStr.append(genCondition(condition, false)).append(STR_NULL);// ==
                formulaStr.append(tragetfieldnumber).append(STR_NULL);// 目标字段
            } else {
                formulaStr.append(STR_TRUE).append(STR_NULL); // 返回true，不用获取对应字段的值
            }
            formulaStr.append(genChar(rightChar, Boolean.FALSE)).append(STR_NULL);// )
            if (++row < size) {
                formulaStr.append(genOrAnd(orAnd)).append(STR_NULL); // && 或 ||
            }
        }
        return formulaStr.toString();
    }

    /**
     * A yields &&; any other value, null included, yields ||.
     */
    private String genOrAnd(String orandCombType) {
        return "A".equalsIgnoreCase(orandCombType) ? "&&" : "||";
    }

    /**
     * Maps codes A through F onto the six comparison operators and any other code onto an empty
     * string. Because the code is switched on directly, a null condition throws
     * NullPointerException.
     */
    private String genCondition(String conditionCombType, boolean isStrValue) {
        String resultTag;
        switch (conditionCombType) {
            case "A":
                resultTag = "==";
                break;
            case "B":
                resultTag = "!=";
                break;
            case "C":
                resultTag = ">";
                break;
            case "D":
                resultTag = ">=";
                break;
            case "E":
                resultTag = "<";
                break;
            case "F":
                resultTag = "<=";
                break;
            default:
                resultTag = "";
        }
        return resultTag;
    }

    /**
     * C gives a double bracket, B a single one, and anything else gives nothing. isLeft chooses
     * between the opening and the closing side.
     */
    private String genChar(String charCombType, boolean isLeft) {
        if (isLeft) {
            return "C".equalsIgnoreCase(charCombType) ? "(("
                : "B".equalsIgnoreCase(charCombType) ? "(" : "";
        }
        return "C".equalsIgnoreCase(charCombType) ? "))"
            : "B".equalsIgnoreCase(charCombType) ? ")" : "";
    }

    /**
     * 获取条件行的源字段，或目标字段
     * 
     * @param filterObj
     *            例外处理对象
     * @param isSrc
     *            是否源字段
     * @return 返回源字段或目标字段集合
     */
    public Set<String> getMatchEntryField(DynamicObject filterObj, boolean isSrc) {
        // A set is used, so a field number that appears in several rows is listed once. Rows with
        // an empty number on the chosen side are skipped.
        Set<String> extFieldSet = new HashSet<>(16);
        DynamicObjectCollection coll = filterObj
            .getDynamicObjectCollection("matchentry");
        if (coll == null || coll.isEmpty()) {
            return extFieldSet;
        }
        for (DynamicObject entry : coll) {
            String srcfieldnumber = entry.getString("srcfieldnumber");
            String tragetfieldnumber = entry.getString("tragetfieldnumber");
            if (isSrc && !StringUtils.isEmpty(srcfieldnumber)) {
                extFieldSet.add(srcfieldnumber);
            }
            if (!isSrc && !StringUtils.isEmpty(tragetfieldnumber)) {
                extFieldSet.add(tragetfieldnumber);
            }
        }
        return extFieldSet;
    }

    /**
     * 校验源单据对象，是否与目标数据匹配
     * 
     * @param srcObject
     *            源单据对象
     * @param stockData
     *            目标库存组织，目标物料的字段值
     * @param filterObj
     *            例外处理对象
     * @return 返回是否匹配
     */
    public boolean chkIsMatch(DynamicObject srcObject, Map<String, Object> stockData,
        DynamicObject filterObj) throws RunFormulaException {
        DynamicObjectCollection coll = filterObj
            .getDynamicObjectCollection("matchentry");
        // No match rows means no constraint, so every source object matches.
        if (coll == null || coll.isEmpty()) {
            return true;
        }
        StringBuilder formulaStr = new StringBuilder();
        int row = 0, size = coll.size();
        for (DynamicObject entry : coll) {
            String leftChar = entry.getString("leftchar");
            String srcfieldnumber = entry.getString("srcfieldnumber");
            String condition = entry.getString("condition");
            String tragetfieldnumber = entry.getString("tragetfieldnumber");
            String rightChar = entry.getString("rightchar");
            String orAnd = entry.getString("orand");
            formulaStr.append(genChar(leftChar, Boolean.TRUE)).append(STR_NULL);
            Object srcValue = srcObject.get(srcfieldnumber);
            Object targetValue = stockData.get(tragetfieldnumber);
            boolean isContainEquals = isContiainEquals(condition);
            // Empty values are decided without the engine. When both sides are empty, an
            // equality-type condition (A, D, F) gives true and the others false. When exactly one
            // side is empty it is the reverse: condition A gives false and condition B gives true.
            if (isNullValue(srcValue) && isNullValue(targetValue)) {
                formulaStr.append(isContainEquals ? STR_TRUE : STR_FALSE).append(STR_NULL);
            } else if (!isNullValue(srcValue) && !isNullValue(targetValue)) {
                // Values are quoted unless both sides are Integer or BigDecimal, so mixed types
                // are compared as strings. A value holding a double quote is put in single quotes.
                boolean isStrValue = !isIntValue(srcValue) || !isIntValue(targetValue);
                // Example: Integer 5 and BigDecimal 3 with condition C become 5 > 3. String a and
                // Integer 5 with condition A become "a" == "5".
                formulaStr.append(isStrValue ? quoteStr(srcValue) : srcValue).append(STR_NULL);
                formulaStr.append(genCondition(condition, isStrValue)).append(STR_NULL);
                formulaStr.append(isStrValue ? quoteStr(targetValue) : targetValue).append(STR_NULL);
            } else {
                formulaStr.append(isContainEquals ? STR_FALSE : STR_TRUE).append(STR_NULL);
            }
            formulaStr.append(genChar(rightChar, Boolean.FALSE)).append(STR_NULL);
            if (++row < size) {
                formulaStr.append(genOrAnd(orAnd)).append(STR_NULL);
            }
        }
        String formulas = formulaStr.toString();
        // Each thread creates its cache on first use. Threads never see each other's results.
        Map<String, Boolean> threadCacheMap = matchThreadLocal.get();
        if (threadCacheMap == null) {
            threadCacheMap = new WeakHashMap<>(16);
            matchThreadLocal.set(threadCacheMap);
        }
        boolean isMatch = false;
        // On a hit the stored result is returned and the engine is not run again.
        Boolean cachedMatch = threadCacheMap.get(formulas);
        if (cachedMatch != null) {
            isMatch = cachedMatch;
            logger.info("------MMC.EcoFilterFormulaBusiness.chkIsMatch,formulaStr=" + formulas + ",isMatch="
                + isMatch + ",from threadCacheMap");
            return isMatch;
        }
        // If the engine throws RunFormulaException, it reaches the caller and nothing is cached
        // for that text.
        isMatch = validFormula(formulas);
        threadCacheMap.put(formulas, isMatch);
        logger.info("------MMC.EcoFilterFormulaBusiness.chkIsMatch,formulaStr=" + formulas + ",isMatch="
            + isMatch);
        return isMatch;
    }

    /**
     * 是否是数值（Integer或BigDecimal）
     * 
     * @param value
     * @return
     */
    private boolean isIntValue(Object value) {
        // Only Integer and BigDecimal count as numeric. A Long or Double is therefore quoted and
        // compared as text.
        return value instanceof Integer || value instanceof BigDecimal;
    }

    private String quoteStr(Object value) {
        String strChar = String.valueOf(value).contains("\"") ? "'" : "\"";
        return strChar + value + strChar;
    }

    /**
     * 校验公式，返回true，false
     * 
     * @param formulaStr
     * @return
     * @throws RunFormulaException
     */
    public boolean validFormula(String formulaStr) throws RunFormulaException {
        Map<String, Object> param = new HashMap<>(16);
        // The parameter map is empty, so the formula can refer to no variables. That is why
        // chkIsMatch inlines literal values. A Boolean result is used as is, a String counts when
        // it equals true ignoring case, an Integer counts only when it is 1, and anything else is
        // false.
        Object result = FormulaEngine.runFormula(formulaStr, param);
        if (result instanceof Boolean) {
            return (Boolean)result;
        } else if (result instanceof String) {
            return STR_TRUE.equalsIgnoreCase((String)result);
        } else if (result instanceof Integer) {
            return 1 == (Integer)result;
        }
        return false;
    }

    /**
     * 是否包含“等号”的比较表达式
     * 
     * @param condition
     *            比较表达式符号
     * @return
     */
    public boolean isContiainEquals(String condition) {
        // A, D and F are the codes that genCondition turns into ==, >= and <=.
        return "A".equals(condition) || "D".equals(condition) || "F".equals(condition);
    }

    /**
     * 判断值是否为空
     * 
     * @param value
     * @return
     */
    public boolean isNullValue(Object value) {
        // Zero counts as empty: Integer 0 and BigDecimal 0.00 are both empty. So 0 compared with
        // null using condition A gives true in chkIsMatch. Empty strings, locale values and
        // collections are empty too. Any other type, including a Long 0, is not empty.
        if (value == null) {
            return true;
        } else if (value instanceof Integer && 0 == (Integer)value) {
            return true;
        } else if (value instanceof String && StringUtils.isEmpty(value.toString())) {
            return true;
        } else if (value instanceof BigDecimal
            && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0) {
            return true;
        } else if (value instanceof OrmLocaleValue && ((OrmLocaleValue)value).isEmpty()) {
            return true;
        } else if (value instanceof MulBasedataDynamicObjectCollection
            && ((MulBasedataDynamicObjectCollection)value).isEmpty()) {
            return true;
        } else if (value instanceof DynamicObjectCollection
            && ((DynamicObjectCollection)value).isEmpty()) {
            return true;
        }
        return false;
    }
}
