/*
 * Reads one named attribute from a row: action pops the row from the context and, when it is a
 * Map, pushes the value stored under the parameter name, falling back to the same name prefixed
 * with "ENTRYENTITY.".
 */
package kd.mmc.pdm.business.formula.token;

import java.util.Map;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

public class ParamToken implements IToken {
    private String paramName;
    /**
     * Only toString uses this flag, printing a leading minus sign when it is set.
     */
    private boolean isReverse;

    public ParamToken(String paramName, boolean isReverse) {
        this.paramName = paramName;
        this.isReverse = isReverse;
    }

    @Override
    public void action(ExprContext ctx) {
        String attrName = this.paramName;
        Object row = ctx.pop();
        // A row that is not a Map is consumed without anything being pushed, and a value missing
        // under both keys is pushed as null.
        if (row instanceof Map) {
            Object val = ((Map)row).get(attrName);
            if (val == null)
                val = ((Map)row).get("ENTRYENTITY." + attrName);
            ctx.push(val);
        }
    }

    @Override
    public TokenType getType() {
        return TokenType.FILTERPARAM;
    }

    public String getParamName() {
        return this.paramName;
    }

    @Override
    public String toString() {
        return (this.isReverse ? "-" : "") + this.paramName;
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {

    }
}
