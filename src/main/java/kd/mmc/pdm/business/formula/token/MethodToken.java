/*
 * Turns a packed argument array into a field assignment. It takes an Object[] of at least three
 * entries from the context and ignores the first. It then pushes a JSONObject whose field and
 * value are the text forms of the second and third entries.
 */
package kd.mmc.pdm.business.formula.token;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 方法分词器，执行时按参数生成字段及其取值
 * 
 */
public class MethodToken implements IToken
{

	/**
	 * 方法名称
	 */
	private String methodName;

	private final static Integer ZERO = 0, ONE = 1, TWO = 2;

	public MethodToken(String methodName)
	{
		this.methodName = methodName;
	}

	@Override
	public void action(ExprContext ctx)
	{
		setDefultVal(ctx);
	}

	@Override
	public TokenType getType()
	{
		return TokenType.METHOD;
	}

	public String toString()
	{
		return methodName;
	}

	public static void setDefultVal(ExprContext ctx)
	{
		// The array exists only if TokenNode.action packed the arguments, which needs at least one
		// comma. For example, [order, qty, 5] yields {"field":"qty","value":"5"}, and a null third
		// entry becomes the text "null".
		Object[] params = (Object[]) ctx.pop();
		Object entityName = params[ZERO];
		String field = String.valueOf(params[ONE]); // 字段名称
		String value = String.valueOf(params[TWO]); // 字段值

		JSONObject retObj = new JSONObject();
		retObj.put("field", field);
		retObj.put("value", value);
		ctx.push(retObj);
	}

	@Override
	public void setIsFieldOp(boolean isFieldOp)
	{

	}
}
