/*
 * Joins two Boolean results with AND or OR. It pops two values and pushes one Boolean.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.ConnectType;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 逻辑符号标签
 * 
 */
public class ConnectToken implements IToken
{

	private ConnectType type;

	public ConnectToken(ConnectType type)
	{
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx)
	{
		Object left = ctx.getStack().pop();
		Object right = ctx.getStack().pop();

		// If the first popped value is not a Boolean, nothing is pushed, so both operands are
		// consumed and the stack shrinks by two.
		if (left instanceof Boolean)
		{
			switch (type)
			{
				case AND:
				{
					// The second value is cast only when needed. A false first value decides AND,
					// and a true one decides OR, without touching it.
					ctx.getStack().push((Boolean) left && (Boolean) right);
					break;
				}
				case OR:
				{
					ctx.getStack().push((Boolean) left || (Boolean) right);
					break;
				}
			}
		}
	}

	public ConnectType getConnectType()
	{
		return type;
	}

	@Override
 	public TokenType getType()
	{
		TokenType en = TokenType.CONNECT;
		return en;
	}

	public String toString()
	{
		switch (type)
		{
		case AND:
			return " AND ";
		case OR:
			return " OR ";
		}
		return "";
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{
	}

}
