/*
 * Carries out one binary arithmetic operator on the context stack. It pops two operands, reduces
 * arrays and lists to their first element, and computes with BigDecimal. Plus can instead join
 * text. The result is pushed back as one value. level gives the precedence: 2 for multiply, divide
 * and remainder, and 1 for plus, minus and any other type.
 */
package kd.mmc.pdm.business.formula.token;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 计算符号标签
 */
public class CalculatorToken implements IToken
{

	private OperatorType type;

	private int level = 1;

	public CalculatorToken(OperatorType type)
	{
		this.type = type;
		switch (type)
		{
		case PLUS:
			level = 1;
			break;
		case MINUS:
			level = 1;
			break;
		case MULTIPLE:
			level = 2;
			break;
		case DIVIDE:
			level = 2;
			break;
		case REMAINDER:
			level = 2;
			break;
		}
	}

	@Override
	public void action(ExprContext ctx)
	{
		// The right operand is popped first because it was pushed last.
		Object rightOperand = ctx.getStack().pop(); // 右侧值
		Object leftOperand = ctx.getStack().pop(); // 左侧值
		Object compareValue = new Object(); // 计算结果；

		// 数组类型的值，取第一个计算
		if (leftOperand != null && leftOperand.getClass().isArray())
		{
			leftOperand = Array.get(leftOperand, 0);
		}
		else if (leftOperand instanceof List)
		{
			// An empty List, including an empty JSONArray, becomes null.
			List list = (List) leftOperand;
			leftOperand = list.size() > 0 ? list.get(0) : null;
		}
		else if (leftOperand instanceof JSONArray)
		{
			JSONArray array = (JSONArray) leftOperand;
			if (array.size() > 0)
			{
				leftOperand = ((JSONArray) leftOperand).get(0);
			}
			else
			{
				leftOperand = null;
			}
		}

		// 数组类型的值，取第一个计算
		if (rightOperand != null && rightOperand.getClass().isArray())
		{
			rightOperand = Array.get(rightOperand, 0);
		}
		else if (rightOperand instanceof List)
		{
			List array = (List) rightOperand;
			if (array.size() > 0)
			{
				rightOperand = array.get(0);
			}
			else
			{
				rightOperand = null;
			}
		}

		// Only when both sides are null is null pushed; a single null side is treated below as
		// zero or as the text "null".
		if (rightOperand == null && leftOperand == null)
		{
			// 均为null，返回null；
			ctx.getStack().push(null);
			return;
		}

		switch (type)
		{
		case PLUS:// 加法
			// 字符串或文本，字符拼接
			if (leftOperand instanceof String || rightOperand instanceof String)
			{
				compareValue = String.valueOf(leftOperand) + String.valueOf(rightOperand);
			}
			else
			{
				// 字符或文本，能转数字数字，否则字符拼接
				try
				{
					// Other values are parsed from toString: BigDecimal 2 plus Integer 3 gives 5.
					// Text that does not parse falls back to joining the values.
					BigDecimal leftVal = new BigDecimal(leftOperand == null ? "0" : leftOperand.toString());
					BigDecimal rightVal = new BigDecimal(rightOperand == null ? "0" : rightOperand.toString());
					compareValue = leftVal.add(rightVal);
				}
				catch (NumberFormatException e)
				{
					compareValue = String.valueOf(leftOperand) + String.valueOf(rightOperand);
				}
			}
			break;
		case MINUS:// 减法
			// Null and "" count as zero, so null - 4 gives -4.
			compareValue = getBigDecimal(leftOperand).add(getBigDecimal(rightOperand).negate());
			break;
		case MULTIPLE:// 乘法
			BigDecimal leftQty = getBigDecimal(leftOperand);
			BigDecimal rightQty = getBigDecimal(rightOperand);
			compareValue = leftQty.multiply(rightQty);
			break;
		case DIVIDE:// 除法
			BigDecimal rightBigDecimal = getBigDecimal(rightOperand);
			// Keeps 10 decimal places, rounding away from zero: 1 / 3 gives 0.3333333334. A zero
			// divisor makes BigDecimal.divide throw ArithmeticException.
			compareValue = getBigDecimal(leftOperand).divide(rightBigDecimal, 10, RoundingMode.UP);
			break;
		case REMAINDER:// 求余
			// Both sides are cut to int before the remainder: 7.9 % 3 gives 7 % 3 = 1. -7 % 3
			// gives -1, keeping the sign of the left side.
			int left = getBigDecimal(leftOperand).intValue();
			int right = getBigDecimal(rightOperand).intValue();
			compareValue = new BigDecimal(left % right);
			break;
		}
		ctx.getStack().push(compareValue);
	}

	private BigDecimal getBigDecimal(Object operand)
	{
		// Null and the empty string become zero, and arrays use element 0. Anything else is parsed
		// from toString, so text that is not numeric throws NumberFormatException.
		if (operand != null && !"".equals(operand))
		{
			if (operand.getClass().isArray())
			{
				Object first = Array.get(operand, 0);
				return new BigDecimal(first.toString());
			}
			else
			{
				return new BigDecimal(operand.toString());
			}
		}
		else
		{
			return new BigDecimal("0");
		}
	}

	public OperatorType getOperatorType()
	{
		return type;
	}

	public int getLevel()
	{
		return this.level;
	}

	@Override
	public TokenType getType()
	{
		return TokenType.CALCULATOR;
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{
	}

	@Override
	public String toString()
	{
		switch (type)
		{
		case PLUS:
			return " + ";
		case MINUS:
			return " - ";
		case MULTIPLE:
			return " * ";
		case DIVIDE:
			return " / ";
		case REMAINDER:
			return " % ";
		}
		// Any operator type outside the five arithmetic ones prints this marker.
		return " __UNRESOLVED_OPERATOR_TYPE__";
	}
}
