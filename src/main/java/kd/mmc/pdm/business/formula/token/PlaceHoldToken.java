/*
 * Wraps a TokenNode so it can stand as a single token: action and toString both delegate to that
 * node, which runs against the same context.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.node.TokenNode;

public class PlaceHoldToken implements IToken {
    /**
     * Must be non-null, since both action and toString dereference it.
     */
    private TokenNode node;

    public PlaceHoldToken(TokenNode node) {
        this.node = node;
    }

    @Override
    public void action(ExprContext ctx) {
        this.node.action(ctx);
    }

    public TokenNode getNode() {
        return this.node;
    }

    @Override
    public TokenType getType() {
        return TokenType.PLACEHOLD;
    }

    @Override
    public String toString() {
        return this.node.toString();
    }

    @Override
    public void setIsFieldOp(boolean isFieldOp) {

    }
}
