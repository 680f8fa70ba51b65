/*
 * Evaluates a column.attribute access. It runs the column token, which pushes the column's
 * predefined value, and then the parameter token. Both parts must be set before action runs.
 * toString prints column.param, or an empty string when either part is unset.
 */
package kd.mmc.pdm.business.formula.token;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 属性取值分词器<br>
 * 用于获取某个属性的取值工作
 */
public class AttributeFetchToken implements IToken
{

	/**
	 * 属性所属类名
	 */
	private ColumnToken col;

	/**
	 * 属性名称
	 */
	private ParamToken param;

	public ColumnToken getCol()
	{
		return col;
	}

	/**
	 * 设置属性所属的字段
	 * 
	 * @param col
	 */
	public void setCol(ColumnToken col)
	{
		this.col = col;
	}

	public ParamToken getParam()
	{
		return param;
	}

	public void setParam(ParamToken param)
	{
		this.param = param;
	}

	@Override
	public void action(ExprContext ctx)
	{
		col.action(ctx);
		param.action(ctx);
	}

	@Override
	public TokenType getType()
	{
		return TokenType.ATTRIBUTEFETCHER;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (col != null && param != null)
		{
			String colStr = col.toString();
			String paramStr = param.toString();
			sb.append(colStr).append('.').append(paramStr);
		}
		return sb.toString();
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{
	
	}

}
