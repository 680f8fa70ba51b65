package kd.mmc.pdm.common.util;

import com.alibaba.fastjson.JSONObject;

/**
 * The module's own functions for the platform formula engine (registered through
 * FormulaEngine.registerFunctions). SET_DEFAULT is the one function of the rule language:
 * SET_DEFAULT(target, field, value) gives the {field, value} pair that a rule assigns.
 */
public class PDMCustFormulaFuntions {

    /**
     * The pair holds only field and value. A null value is stored as "", and a null field as the
     * text "null" (String.valueOf).
     */
    public JSONObject SET_DEFAULT(Object target, Object field, Object value) {
        JSONObject ret = new JSONObject();
        ret.put("field", String.valueOf(field));
        ret.put("value", value == null ? "" : value);
        return ret;
    }
}
