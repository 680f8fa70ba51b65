/*
 * Runs a conditional node in the syntax tree. The condition subtree runs first and leaves a
 * Boolean on the context stack, which picks whether the left (then) subtree or the right (else)
 * subtree runs.
 */
package kd.mmc.pdm.business.formula.node;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;

/**
 * IFToken树状语法树节点
 */
public class IFTokenNode extends TokenNode
{

	private TokenNode logicNode;

	public IFTokenNode(IToken token)
	{
		super(token);
	}

	@Override
	public void action(ExprContext ctx)
	{
		logicNode.action(ctx);
		// The condition must leave a Boolean or null on top of the stack. The cast needs this, and
		// null counts as false, so null runs the right branch.
		Boolean bool = (Boolean) ctx.getStack().pop();
		if (bool != null && bool)
		{
			this.getLeft().action(ctx);
		}
		else
		{
			this.getRight().action(ctx);
		}
	}

	public void setLogicNode(TokenNode logicNode)
	{
		this.logicNode = logicNode;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getFirst());
		// An unset condition prints as "( )".
		sb.append(' ').append(logicNode == null ? "( )" : logicNode.toString()).append(' ');
		if (this.getLeft() != null)
		{
			sb.append(this.getLeft());
		}
		if (this.getRight() != null)
		{
			sb.append(" ELSE ").append(this.getRight());
		}
		return sb.toString();
	}

}
