/*
 * Marks the ELSE keyword. It does nothing when run, so only its type and its printed text "ELSE "
 * matter.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * ELSE语句
 * 
 */
public class ElseToken implements IToken
{

	public ElseToken()
	{
	}

	@Override
	public void action(ExprContext ctx)
	{
	}

	@Override
	public TokenType getType()
	{
		return TokenType.ELSE;
	}

	@Override
	public String toString()
	{
		return "ELSE ";
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{

	}

}
