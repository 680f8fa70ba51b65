/*
 * Pushes the field name itself, not a looked-up value, onto the evaluation stack. A later method
 * call therefore gets the name as plain text, and toString prints the same name.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

public class FieldToken implements IToken {

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * FieldToken
     * 
     * @param fieldName
     */
    public FieldToken(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void action(ExprContext ctx) {
        ctx.getStack().push(fieldName);
    }

    @Override
    public TokenType getType() {
        return TokenType.FIELD;
    }

    public String toString() {
        return fieldName;
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {

    }
}
