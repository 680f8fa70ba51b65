/*
 * Builds a call node for a method token. Argument tokens added to it go into a placeholder child,
 * so the arguments run before the method token itself, which then uses what they pushed.
 */
package kd.mmc.pdm.business.formula.node;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.token.ConstToken;

public class MethodTokenNode extends TokenNode
{

	private TokenNode params;

	public MethodTokenNode(IToken token)
	{
		super(token);
		// The placeholder becomes the left child because left is still empty here, and
		// TokenNode.action runs left before this node's own tokens.
		this.setChild(params = new TokenNode(new ConstToken("", TokenType.PLACEHOLD)));
	}

	@Override
	public void addOperand(IToken token)
	{
		params.addOperand(token);
	}

	@Override
	public void action(ExprContext ctx)
	{
		super.action(ctx);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String leftStr = params.toString();
		sb.append(this.getFirst().toString()).append('(').append(leftStr).append(')');
		return sb.toString();
	}

}
