/*
 * Marks evaluation as returned by setting the context's flag; it leaves the stack untouched and
 * prints as RETURN.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

public class ReturnToken implements IToken {
    @Override
    public void action(ExprContext ctx) {
        ctx.setReturned(true);
    }

    @Override
    public TokenType getType() {
        return TokenType.RETURN;
    }

    @Override
    public String toString() {
        return "RETURN ";
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {

    }
}
