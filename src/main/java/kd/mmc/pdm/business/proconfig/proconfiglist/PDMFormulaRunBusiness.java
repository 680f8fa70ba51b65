/*
 * Evaluates a set of configuration-rule formulas, chosen by a type code. Codes "1" and "2" give a
 * boolean that starts true, takes each Boolean result and stops at the first false. Code "3"
 * merges the map results of the formulas into one JSONObject, "4" gives true, and a null or
 * unknown code gives false. Each formula is compiled as a ConfigRuleExpr tagged with its type and
 * run in a new ExprContext that holds varValues under "params". Any failure while running a
 * formula comes out as a KDBizException carrying the engine's message.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.mmc.pdm.business.formula.ConfigRuleExpr;
import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.common.util.PDMCustFormulaFuntions;

public class PDMFormulaRunBusiness {

    /**
     * Shared instance returned by getInstance; the constructor is private, so this is the only way
     * to get one.
     */
    private static PDMFormulaRunBusiness pdmFormulaRunBusiness;

    private PDMFormulaRunBusiness() {
    }

    public static PDMFormulaRunBusiness getInstance() {
        if (pdmFormulaRunBusiness == null) {
            pdmFormulaRunBusiness = new PDMFormulaRunBusiness();
        }
        return pdmFormulaRunBusiness;
    }

    /**
     * Returns a Boolean for codes "1", "2" and "4" and for null or unknown codes, and a JSONObject
     * for "3". The custom functions are registered on every call and before the null check, so a
     * null type still registers them.
     */
    public Object runFormula(String formulaType, Set<String> formulaList, Map<String, List<Object>> varValues) {
        FormulaEngine.registerFunctions(new PDMCustFormulaFuntions());
        Object retObj = Boolean.FALSE;
        if (formulaType == null) {
            return retObj;
        }
        switch (formulaType) {
            case "1":
                retObj = requirement(formulaList, varValues);
                break;
            case "2":
                retObj = choose(formulaList, varValues);
                break;
            case "3":
                retObj = expression(formulaList, varValues);
                break;
            case "4":
                retObj = control();
                break;
            default:
                break;
        }
        return retObj;
    }

    /**
     * An empty set gives true. A result that is not a Boolean leaves the flag unchanged: results
     * true, "x", false stop at the third with false, while true, "x" give true. The set's
     * iteration order decides which formulas run before an early false.
     */
    private boolean requirement(Set<String> formulaList, Map<String, List<Object>> varValues) {
        boolean retFlag = true;
        for (String formula : formulaList) {
            try {
                //创建Test表达式对象
                ConfigRuleExpr test = new ConfigRuleExpr(formula, "1");
                //创建执行上下文
                ExprContext ctx = new ExprContext();
                //增加变量
                ctx.addPreDefinedParam("params",varValues);
                //执行表达式，输出结果
                Object obj = test.execute(ctx);
                if (obj instanceof Boolean) {
                    retFlag = (Boolean)obj;
                }
            } catch (Exception e) {
                // The message placeholder is filled with the underlying exception's message.
                throw new KDBizException(e,new ErrorCode("mmc.pdm.formulaException",ResManager.loadKDString("公式执行失败,请检查公式语法是否正确(%s)。", "PDMFormulaRunBusiness_0", "mmc-pdm-business", new Object[0])),new Object[]{e.getMessage()});
            }
            if (!retFlag) {
                return retFlag;
            }
        }
        return retFlag;
    }

    /**
     * Same evaluation as requirement; only the type passed to ConfigRuleExpr differs ("2").
     */
    private boolean choose(Set<String> formulaList, Map<String, List<Object>> varValues) {
        boolean retFlag = true;
        for (String formula : formulaList) {
            try {
                //创建Test表达式对象
                ConfigRuleExpr test = new ConfigRuleExpr(formula, "2");
                //创建执行上下文
                ExprContext ctx = new ExprContext();
                //增加变量
                ctx.addPreDefinedParam("params",varValues);
                //执行表达式，输出结果
                Object obj = test.execute(ctx);
                if (obj instanceof Boolean) {
                    retFlag = (Boolean)obj;
                }
            } catch (Exception e) {
                throw new KDBizException(e,new ErrorCode("mmc.pdm.formulaException",ResManager.loadKDString("公式执行失败,请检查公式语法是否正确(%s)。", "PDMFormulaRunBusiness_0", "mmc-pdm-business", new Object[0])),new Object[]{e.getMessage()});
            }
            if (!retFlag) {
                return retFlag;
            }
        }
        return retFlag;
    }

    /**
     * Fields from later formulas overwrite equal keys from earlier ones: {a:1} followed by
     * {a:2,b:3} gives {a:2,b:3}. The first formula whose result is not a Map ends the loop and
     * returns what has been merged so far; an empty set gives an empty object.
     */
    @SuppressWarnings("unchecked")
    private JSONObject expression(Set<String> formulaList, Map<String, List<Object>> varValues) {
        JSONObject retObj = new JSONObject();

        for (String formula : formulaList) {
            try {
                //创建Test表达式对象
                ConfigRuleExpr test = new ConfigRuleExpr(formula, "3");
                //创建执行上下文
                ExprContext ctx = new ExprContext();
                //增加变量
                ctx.addPreDefinedParam("params",varValues);
                Object obj = test.execute(ctx);
                Map<String,Object> map = null;
                if(obj instanceof Map) {
                    map = (Map<String,Object>)obj;
                }
                if(map != null) {
                    Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String field = entry.getKey();
                        Object value = entry.getValue();
                        retObj.put(field, value);
                    }

                }else {
                    return retObj;
                }
                continue;
            } catch (Exception e) {
                throw new KDBizException(e,new ErrorCode("mmc.pdm.formulaException",ResManager.loadKDString("公式执行失败,请检查公式语法是否正确(%s)。", "PDMFormulaRunBusiness_0", "mmc-pdm-business", new Object[0])),new Object[]{e.getMessage()});
            }
        }

        return retObj;
    }

    /**
     * Ignores the formulas and variables.
     */
    private boolean control() {
        return true;
    }
}
