/*
 * Pushes the value of a literal. Quoted text is pushed without its first and last characters,
 * numbers as BigDecimal, and placeholders as a single space. Commas and other types push nothing.
 */
package kd.mmc.pdm.business.formula.token;

import java.math.BigDecimal;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 常量标签<br>
 * 这个类代表一个常量的定义。<br>
 * <li>字符常量：使用英文双引号(")扩起来的字符串称为字符常量</li>
 * <li>数字常量的计算默认采用BigDecimal</li>
 * 
 */
public class ConstToken implements IToken
{

	private String phrase;

	private TokenType type;

	public ConstToken(String phrase, TokenType type)
	{
		this.phrase = phrase;
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx)
	{
		if (type == TokenType.CONST)
		{
			// For example, a phrase of abc wrapped in double quotes pushes abc. The phrase must be
			// at least two characters long.
			ctx.getStack().push(phrase.substring(1, phrase.length() - 1));
		}
		else if (type == TokenType.NUMBER)
		{
			// The phrase must parse as a BigDecimal; for example, 12.50 keeps scale 2.
			ctx.getStack().push(new BigDecimal(phrase));
		}
		else if (type == TokenType.COMMA)
		{
			// 逗号声明数组，这个直接丢弃
		}
		else if (type == TokenType.PLACEHOLD)
		{
			ctx.getStack().push(" ");
		}
	}

	@Override
	public TokenType getType()
	{
		return type;
	}

	public String toString()
	{
		return phrase;
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{

	}
}
