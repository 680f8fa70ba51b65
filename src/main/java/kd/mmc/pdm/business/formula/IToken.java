/*
 * Contract for parsed formula tokens: type, an action on ExprContext, a field-op flag.
 */
package kd.mmc.pdm.business.formula;

import kd.mmc.pdm.business.formula.enums.TokenType;

public interface IToken {
	TokenType getType();

	/**
	 * 动作
	 * 
	 * @param exc
	 */
	void action(ExprContext exc);

	void setIsFieldOp(final boolean value);
}
