/*
 * Pushes the value of the context's predefined parameter that has the column's name. The reverse
 * flag only adds a leading minus sign in toString and does not change the pushed value.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 字段标签
 *
 */
public class ColumnToken implements IToken
{

	/**
	 * 字段的名称
	 */
	private String colName;

	private boolean isReverse;

	public ColumnToken(String colName, boolean isReverse)
	{
		this.colName = colName;
		this.isReverse = isReverse;
	}

	@Override
	public void action(ExprContext ctx)
	{
		ctx.getStack().push(ctx.getPreDefinedParam(colName.substring(0)));
	}

	@Override
	public TokenType getType()
	{
		return TokenType.COLUMN;
	}

	public String getColName()
	{
		return colName;
	}

	public String toString()
	{
		return (isReverse ? "-" : "") + colName;
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{

	}

}
