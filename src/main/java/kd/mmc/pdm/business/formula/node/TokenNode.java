/*
 * Builds expression trees from nodes that each hold a token list, left and right children, a
 * parent link and a list of sub-nodes. action evaluates bottom-up onto the ExprContext stack: left
 * subtree, right subtree, then either the sub-nodes or the node's own tokens. Comma-separated
 * results are then packed into one Object[] for the token that uses them. Bracket nodes only wrap
 * and run a single child, and toString rebuilds the source text from the same structure.
 */
package kd.mmc.pdm.business.formula.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.mmc.pdm.business.formula.ExprContext;
import kd.mmc.pdm.business.formula.IToken;
import kd.mmc.pdm.business.formula.enums.TokenType;

/**
 * 标签节点
 */
public class TokenNode
{

	/**
	 * 标签
	 */
	private List<IToken> tokens;

	/**
	 * 子节点
	 */
	private TokenNode left;
	/**
	 * 子节点
	 */
	private TokenNode right;

	/**
	 * 父节点
	 */
	private TokenNode parent;

	/**
	 * 是否为括号标签
	 */
	private boolean isBracketNode;
	private boolean isMiddleBracketNode;

	private List<TokenNode> childTokenNodeList;

	public TokenNode(IToken token)
	{
		tokens = new ArrayList<IToken>();
		tokens.add(token);
		childTokenNodeList = new ArrayList<TokenNode>(64);
	}

	/**
	 * Makes a bracket node that only sets left. tokens and the sub-node list stay null, and the
	 * child's parent link is not set here.
	 */
	public TokenNode(TokenNode node)
	{
		isBracketNode = true;
		this.left = node;
	}

	public IToken getFirst()
	{
		return tokens.get(0);
	}

	public IToken getLast()
	{
		return tokens.get(tokens.size() - 1);
	}

	public void addOperand(IToken token)
	{
		tokens.add(token);
	}

	public void addFirst(IToken token)
	{
		tokens.add(0, token);
	}

	/**
	 * Does the same as addFirst, inserting at index 0.
	 */
	public void pushOperand(IToken token)
	{
		tokens.add(0, token);
	}

	public TokenNode getLeft()
	{
		return left;
	}

	public void setLeft(TokenNode left)
	{
		left.parent = this;
		this.left = left;
	}

	public TokenNode getRight()
	{
		return right;
	}

	public void setRight(TokenNode right)
	{
		right.parent = this;
		this.right = right;
	}

	public TokenNode getRoot()
	{
		TokenNode parent = this;
		while (parent.parent != null)
		{
			parent = parent.parent;
		}
		return parent;
	}

	public boolean isFull()
	{
		return this.left != null && this.right != null;
	}

	/**
	 * Fills left first, then right. Once both are set, a further child is not stored, but its
	 * parent link still points here.
	 */
	public void setChild(TokenNode child)
	{
		if (child != null)
		{
			child.parent = this;
		}
		if (left == null)
		{
			left = child;
		}
		else if (right == null)
		{
			right = child;
		}
	}

	public void setMiddleBracketNode(boolean isMiddleBracketNode)
	{
		this.isMiddleBracketNode = isMiddleBracketNode;
	}

	public boolean isBracketNode()
	{
		return isBracketNode;
	}

	public boolean isSingleTokenNode()
	{
		return tokens != null && tokens.size() == 1;
	}

	public IToken getToken(int pos)
	{
		return tokens.get(pos);
	}

	public void addSubNode(TokenNode tokenNode)
	{
		this.childTokenNodeList.add(tokenNode);
	}

	public List<TokenNode> getSubNode()
	{
		return this.childTokenNodeList;
	}

	/**
	 * Returns a new list without comma tokens; for example, tokens [a, ",", b] give [a, b].
	 */
	public List<IToken> getParamTokens()
	{

		List<IToken> paramTokens = new ArrayList<>(6);
		for (IToken token : tokens)
		{
			if (token.getType() == TokenType.COMMA)
			{
				continue;
			}
			paramTokens.add(token);
		}
		return paramTokens;
	}

	public void action(ExprContext ctx)
	{

		if (isBracketNode)
		{
			left.action(ctx);
		}
		else
		{
			if (left != null)
				left.action(ctx);
			if (right != null)
				right.action(ctx);

			int commaCount = 0;
			Stack<Object> stack = ctx.getStack();

			// When sub-nodes exist, this node's own tokens are not run, and each sub-node counts
			// as one argument, so three sub-nodes give commaCount 2.
			if (this.childTokenNodeList != null && this.childTokenNodeList.size() > 0)
			{
				for (int i = 0; i < this.childTokenNodeList.size(); i++)
				{
					TokenNode childNode = this.childTokenNodeList.get(i);
					childNode.action(ctx);
				}
				commaCount = this.childTokenNodeList.size() - 1;
			}
			else
			{
				// Comma tokens push nothing when they run but are counted here, to know how many
				// values to pack.
				for (IToken token : this.tokens)
				{
					token.action(ctx);
					if (token.getType() == TokenType.COMMA)
					{
						commaCount++;
					}
				}
			}
			// 如果含有逗号，说明是函数体参数序列
			if (commaCount != 0)
			{
				// For example, for a , b , c, commaCount is 2 and the stack ends in a b c. The
				// pops fill values[2]=c, values[1]=b, values[0]=a, and one array [a,b,c] is
				// pushed, so each argument must leave exactly one value.
				Object[] values = new Object[commaCount + 1];
				for (int i = commaCount; i >= 0; i--)
				{
					values[i] = stack.pop();
				}
				stack.push(values);
			}
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		if (isBracketNode && left != null)
		{
			String leftStr = left.toString();
			sb.append('(').append(leftStr).append(')');
			return sb.toString();
		}
		if (isMiddleBracketNode)
		{
			sb.append('[');
		}
		if (left != null)
		{
			String leftStr = left.toString();
			sb.append(leftStr);
		}
		for (int i = 0; i < tokens.size(); i++)
		{
			IToken token = tokens.get(i);

			// Puts a space after each comma token.
			if (i > 0 && tokens.get(i - 1).getType() == TokenType.COMMA)
			{
				sb.append(' ');
			}
			if (token != null)
			{
				String tokenStr = token.toString();
				sb.append(tokenStr);
			}

		}
		if (right != null)
		{
			String rightStr = right.toString();
			sb.append(rightStr);
		}
		if (isMiddleBracketNode)
		{
			sb.append(']');
		}
		return sb.toString();
	}
}
