/*
 * Builds a table-call node whose argument subtrees are kept in a placeholder child. Evaluation
 * runs that child, then the table token. toString prints the token name followed by the argument
 * subtrees, joined by commas, in parentheses.
 */
package kd.mmc.pdm.business.formula.node;

import java.util.List;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.token.ConstToken;

/**
 * TableToken语法树节点
 */
public class TableTokenNode extends TokenNode
{

	private TokenNode params;



	public TableTokenNode(IToken token)
	{
		super(token);
		this.setChild(params = new TokenNode(new ConstToken("", TokenType.PLACEHOLD)));
	}

	@Override
	public void addOperand(IToken token)
	{
		params.addOperand(token);
	}

	@Override
	public void addSubNode(TokenNode tokenNode)
	{
		// Because the child now has sub-nodes, its own tokens are skipped when it runs. Two or
		// more sub-node results are packed into one Object[], while a single result stays
		// unpacked.
		params.addSubNode(tokenNode);
	}

	@Override
	public void action(ExprContext ctx)
	{
		super.action(ctx);
	}

	public String toString()
	{
		List<TokenNode> childTokenNodeList = this.params.getSubNode();

		StringBuilder sb = new StringBuilder();
		sb.append(this.getFirst().toString()).append('(');
		for (int i = 0; i < childTokenNodeList.size(); i++)
		{
			TokenNode childNode = childTokenNodeList.get(i);
			sb.append(childNode.toString());
			if(i!=childTokenNodeList.size()-1)
			{
				sb.append(",");
			}

		}
		sb.append(')');
		return sb.toString();
	}
}
