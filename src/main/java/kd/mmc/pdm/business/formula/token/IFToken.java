/*
 * Picks a field assignment from a condition. It pops the condition and then a payload that must be
 * JSON text, such as the JSONObject built by MethodToken.
 */
package kd.mmc.pdm.business.formula.token;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * IF条件标签<br>
 * IF 逻辑运算语序 THEN 操作序列 ELSE 操作序列
 * 
 */
public class IFToken implements IToken
{

	/**
	 * 逻辑分支是否被命中
	 */
	private boolean isMatched = false;

	public IFToken()
	{
	}

	@Override
	public void action(ExprContext ctx)
	{
		Object left = ctx.getStack().pop();
		Object right = ctx.getStack().pop();
		// A condition that is not a Boolean pushes nothing, so both popped values are dropped.
		if (left instanceof Boolean)
		{
			boolean leftVal = (Boolean) left;
			if (leftVal)
			{
				// 返回正确数据
				JSONObject rightObj = JSONObject.parseObject(right.toString());
				JSONObject retObj = new JSONObject();
				retObj.put("field", rightObj.get("field"));
				retObj.put("value", rightObj.get("value"));
				ctx.getStack().push(retObj);
			}
			else
			{
				// 返回负数据
				JSONObject rightObj = JSONObject.parseObject(right.toString());
				JSONObject retObj = new JSONObject();
				retObj.put("field", rightObj.get("field"));
				retObj.put("value", "");
				ctx.getStack().push(retObj);
			}
		}
	}

	@Override
	public TokenType getType()
	{
		return TokenType.IF;
	}

	public boolean isMatched()
	{
		return this.isMatched;
	}

	public String toString()
	{
		return " IF ";
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{

	}

}
