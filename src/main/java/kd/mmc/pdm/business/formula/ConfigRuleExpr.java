/*
 * Evaluates a rule text made of semicolon-separated formulas against an ExprContext. The
 * constructor strips line breaks and splits the text. For each formula, execute tokenizes it with
 * FormulaParseBusiness, builds a TokenNode tree with parseTokens and runs the tree's action, then
 * pops the result from the context stack. For rule type "3", each intermediate result becomes the
 * context's "params" map for later formulas, and an IF formula with a non-empty value skips the IF
 * formulas that follow it. The final stack top is returned, as a map for rule type "3".
 */
package kd.mmc.pdm.business.formula;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.node.MethodTokenNode;
import kd.mmc.pdm.business.formula.node.TableTokenNode;
import kd.mmc.pdm.business.formula.node.TokenNode;
import kd.mmc.pdm.business.formula.token.AttributeFetchToken;
import kd.mmc.pdm.business.formula.token.CalculatorToken;
import kd.mmc.pdm.business.formula.token.ConstToken;
import kd.mmc.pdm.business.formula.token.FieldToken;
import kd.mmc.pdm.business.formula.token.OperatorToken;
import kd.mmc.pdm.business.formula.token.ParamToken;
import kd.mmc.pdm.business.formula.token.PlaceHoldToken;

public class ConfigRuleExpr {

	/**
	 * Replaced by a new parser for every formula parsed, in both execute and getNotIfFormula.
	 */
	private FormulaParseBusiness parsebusiness;
	private String[] formulaArray;
	private String ruleType;

	/**
	 * A null text leaves formulaArray null, so execute returns null. "a=1;\r\nb=2" yields the
	 * formulas "a=1" and "b=2"; String.split also drops trailing empty pieces.
	 */
	public ConfigRuleExpr(String exprStr,String ruleType) throws ParseException {
		if (exprStr == null) {
			return;
		}
		exprStr = exprStr.replaceAll("[\r\n]", "");
		this.formulaArray = exprStr.split(";");
		this.ruleType = ruleType;
	}

	public Object execute(ExprContext ctx) throws ParseException {
		Object resultObj = null;
		if (this.formulaArray == null) {
			return null;
		}
		int length = this.formulaArray.length;

		for(int i=0;i<length;i++) {
			String formula =  this.formulaArray[i];
			// Empty pieces, such as the one between ";;", are skipped without touching the stack.
			if (formula == null || "".equals(formula)||"\n".equals(formula)) {
				continue;
			}

			parsebusiness = new FormulaParseBusiness(formula,this.ruleType);
			TokenNode rootNode = parseTokens(parsebusiness.parse());
			rootNode.action(ctx);
			// The action must have left this formula's result on the context stack, because
			// isIFRequire and the code below pop it.
			isIFRequire(rootNode, ctx);
			// Only for rule type "3" and not for the last formula: the result leaves the stack and
			// travels on through "params", so only the last formula's result remains for the final
			// pop.
			if (length > 1 && i != length-1 && "3".equals(this.ruleType)) {
				Object retObj = ctx.getStack().pop();
				// A bracket-wrapped formula is classified by the formula inside it.
				if(rootNode.isBracketNode()) {
					rootNode = rootNode.getLeft();
				}
				TokenType tokenType = rootNode.getFirst().getType();

				if (TokenType.IF != tokenType) {
					Map<String, Object> params = this.addParams(retObj);
					ctx.addPreDefinedParam("params", params);
				} else {
					// The IF result must be JSON text; an empty or missing "value" drops the
					// popped result and leaves "params" unchanged.
					JSONObject retJson=JSONObject.parseObject(retObj.toString());
					String val = retJson.getString("value");

					if (TokenType.IF == tokenType && val != null && !"".equals(val)) {
						// With formulas [IF1, IF2, X] and IF1 at i=0 giving a value,
						// getNotIfFormula returns 2 and i becomes 1, so i++ runs X next and IF2 is
						// skipped. With no non-IF formula left, the result is pushed back so the
						// final pop returns it.
						int index = getNotIfFormula(i);
						if (index == -1) {
							ctx.getStack().push(retObj);
							break;
						}
						i = index -1;
						Map<String, Object> params = this.addParams(retObj);
						ctx.addPreDefinedParam("params", params);
						
					}
				}
			}	
		}

		// Stack.pop throws EmptyStackException if no result was left, for example when every piece
		// was empty.
		if ("3".equals(this.ruleType)) {
			resultObj = this.addParams(ctx.getStack().pop());
		} else {
			resultObj = ctx.getStack().pop();
		}
		
		return resultObj;

	}

	/**
	 * For rule type "3" IF formulas only. If the IF result, read through addParams, holds no value
	 * that is both non-null and non-empty, the current "params" map replaces it on the stack as a
	 * JSONObject, so an unmet condition passes the earlier parameters on. Otherwise the result is
	 * pushed back unchanged.
	 */
	private void isIFRequire(TokenNode rootNode, ExprContext ctx) {
		if (!"3".equals(this.ruleType)) {
			return;
		}
		if(rootNode.isBracketNode()) {
			rootNode = rootNode.getLeft();
		}
		TokenType tokenType = rootNode.getFirst().getType();
		if (TokenType.IF == tokenType) {
			
			Object retObj = ctx.getStack().pop();
			Map<String, Object> params = ctx.getPreDefinedParam("params");
			Map<String, Object> result = this.addParams(retObj);
			
			Set<Entry<String, Object>> entrySet = result.entrySet();
			boolean flag = false;
			for (Entry<String, Object> entry : entrySet) {
				Object val = entry.getValue();
				if (val != null && !"".equals(val)) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				JSONObject params1 = mapToJSONObj(params);
				ctx.getStack().push(params1);
			} else {
				ctx.getStack().push(retObj);
			}
		}
		
	}

	/**
	 * Copies each entry into a new JSONObject; a null or empty map gives an empty object.
	 */
	private JSONObject mapToJSONObj(Map<String, Object> params) {
		JSONObject retObj = new JSONObject();
		if (params == null || params.isEmpty()) {
			return retObj;
		}

		Set<Entry<String, Object>> entrySet = params.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			retObj.put(entry.getKey(), entry.getValue());
		}
		
		return retObj;
	} 

	/**
	 * Parses, without executing, each non-empty formula after index and returns the position of
	 * the first whose leading token, looking inside an outer bracket, is not IF, or -1.
	 */
	private int getNotIfFormula(int index) throws ParseException {
		int retVal = - 1;
		for (int i = index+1; i < this.formulaArray.length; i++) {
			String formula = this.formulaArray[i];
			if (formula == null || "".equals(formula)||"\n".equals(formula)) {
				continue;
			}
			parsebusiness = new FormulaParseBusiness(formula,this.ruleType);
			TokenNode rootNode = parseTokens(parsebusiness.parse());
			if(rootNode.isBracketNode()) {
				rootNode = rootNode.getLeft();
			}
			TokenType tokenType = rootNode.getFirst().getType();
			if( TokenType.IF != tokenType) {
				retVal = i;
				break;
			}		
		}
		return retVal;
	}
	
	/**
	 * Reads the result's toString as a JSON object. With both "field" and "value" present, only
	 * that pair is kept: {"field":"QTY","value":2} gives {QTY=2}. Otherwise every key is copied. A
	 * null result gives an empty map.
	 */
	private Map<String, Object> addParams(Object retObj) {
		Map<String, Object> requireData = new HashMap<>(64);
		if (retObj == null) {
			return requireData;
		}
		JSONObject params = JSONObject.parseObject(retObj.toString());
		if ( params.containsKey("field") && params.containsKey("value")) {
			requireData.put(params.getString("field"), params.get("value"));
		} else {		
			Set<Entry<String, Object>> entrySet = params.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				requireData.put(entry.getKey(), entry.getValue());
			}
		}
		return requireData;
	}

	/**
	 * Builds the tree in one pass, holding one pending node per role: operand, operator,
	 * calculator (arithmetic), connect, if, method and table. Round-bracketed tokens wait on
	 * bracketStack and square-bracketed ones on middleBracketStack until their closing token. They
	 * are then parsed recursively and fed back as a single node, often wrapped in a
	 * PlaceHoldToken.
	 */
	private TokenNode parseTokens(List<IToken> tokens) throws ParseException {
		Stack<TokenNode> bracketStack = new Stack<>();
		Stack<TokenNode> middleBracketStack = new Stack<>();
		TokenNode operatorNode = null;
		TokenNode operandNode = null;
		TokenNode connectNode = null;
		TokenNode returnNode = null;
		TokenNode ifNode = null;
		TokenNode calculatorNode = null;
		MethodTokenNode methodNode = null;
		TableTokenNode tableNode = null;

		List<IToken> returnSubTokens = new ArrayList<>(0);
		for (IToken token : tokens) {
			TokenNode node = new TokenNode(token);
			// After RETURN, tokens up to the next SEMICOLON are collected, parsed on their own and
			// set as the return node's right child. With more than one token, the first and last
			// are also added to that subtree, and a semicolon token is appended.
			if (returnNode != null) {
				if(token.getType() != TokenType.SEMICOLON) {
					returnSubTokens.add(token);
				} else {
					TokenNode ret = parseTokens(returnSubTokens);
					if (returnSubTokens.size() > 1) {
						ret.addFirst(returnSubTokens.get(0));
						ret.addOperand(returnSubTokens.get(returnSubTokens.size()-1));
					}
					ret.addOperand(new ConstToken(";", TokenType.SEMICOLON));
					returnNode.setRight(ret);
					returnNode = null;
					returnSubTokens = new ArrayList<>(0);
				}
				continue;
			}

			// Inside square brackets every token except "]" is stacked unparsed, nested "["
			// included, so each "]" pops back only to its own opening.
			if (!middleBracketStack.isEmpty() && token.getType() != TokenType.RIGHTMIDDLEBRACKET) {
				middleBracketStack.push(node);
				continue;
			} 
			switch (token.getType()) {
			case LEFTBRACKET:
				bracketStack.push(node);
				break;
			case RIGHTBRACKET:{
				// Popped tokens are inserted at the front to restore source order, and built nodes
				// become PlaceHoldTokens. Each COMMA closes one argument, which is parsed
				// separately.
				TokenNode top = bracketStack.pop();
				List<IToken> subTokens = new ArrayList<> ();

				List<TokenNode> childTokenNodeList = new ArrayList<>(64);
				if(top.isSingleTokenNode()) {
					subTokens.add(0, top.getFirst());
				} else {
					subTokens.add(0, new PlaceHoldToken(top));
				}
				while (true) {
					top = bracketStack.pop();
					if (top.isBracketNode()) {
						subTokens.add(0, new PlaceHoldToken(top));
						continue;
					} else if (top.getFirst().getType() == TokenType.COMMA) {
						childTokenNodeList.add(parseTokens(subTokens));
						subTokens = new ArrayList<> ();
						continue;
					} else if (top.getFirst().getType() == TokenType.LEFTBRACKET) {	
						break;
					} else if (top.isSingleTokenNode()) {
						subTokens.add(0, top.getFirst());
					} else {
						subTokens.add(0, new PlaceHoldToken(top));
					}
				}		
				if (top.getFirst().getType() == TokenType.LEFTBRACKET && !subTokens.isEmpty()) {
					childTokenNodeList.add(parseTokens(subTokens));
				}

				if (methodNode != null) {

					// Arguments were collected last first: for f(a,b) the list is [b,a], and
					// walking it backwards gives a, comma, b. Each argument contributes the first
					// token of its parsed node.
					for (int i = childTokenNodeList.size() -1; i >= 0; i--) {
						TokenNode t = childTokenNodeList.get(i);
						methodNode.addOperand(t.getFirst());
						if (i != 0) {
							methodNode.addOperand(new ConstToken(",", TokenType.COMMA));
						}
					}

				} else if (tableNode != null) {					
					for (int i = childTokenNodeList.size() -1; i >= 0; i--) {
						TokenNode t = childTokenNodeList.get(i);
						tableNode.addSubNode(t);
					}
				}else {
					// The group becomes one node. It is pushed back while an outer bracket is
					// open; otherwise it fills the first open slot among an unfilled calculator,
					// an unfilled operator, the connect node's right side, or an unset operand.
					node = new TokenNode(parseTokens(subTokens));

					if (!bracketStack.isEmpty()) {
						bracketStack.push(node);
						continue;
					}
					if (calculatorNode != null && !calculatorNode.isFull()) {
						calculatorNode.setChild(node);
						continue;
					}
					if (operatorNode != null && !operatorNode.isFull()) {
						operatorNode.setChild(node);
						continue;
					}
					
					if (connectNode != null) {
						connectNode.setRight(node);
					} else {
						if (operandNode == null) {
							operandNode = node;
						}
					}
				}
				break;
			}
			case FIELD:
			case ATTRIBUTEFETCHER:
				// Inside an open bracket the token is stacked for RIGHTBRACKET; outside, an
				// unfilled calculator takes it at once.
				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					continue;
				}
				operandNode = node;
				if (calculatorNode != null && !calculatorNode.isFull()) {
					calculatorNode.setChild(operandNode);
					operandNode = null;
				} 
				break;
			case OPERATOR:

				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					break;
				}
				// The first operator becomes pending. While it is not full, it takes its left
				// side: the whole calculator tree, or else the operand.
				if (operatorNode == null) {
					operatorNode = node;
				}

				if (!operatorNode.isFull()) {
					if (calculatorNode != null) {
						operatorNode.setChild(calculatorNode.getRoot());
						calculatorNode = null;
						continue;
					}
		

					OperatorType type = ((OperatorToken)operatorNode.getFirst()).getOperatorType();

					// For SETVAL the left operand must hold an AttributeFetchToken, since the cast
					// is unchecked. It is replaced by a FieldToken named after its parameter.
					if (type == OperatorType.SETVAL && operandNode != null) {
						AttributeFetchToken attrToken = (AttributeFetchToken) operandNode.getFirst();
						ParamToken paramToken = attrToken.getParam();
						String paramName = paramToken.getParamName();
						operandNode = new TokenNode(new FieldToken(paramName));
					}
					operatorNode.setChild(operandNode);
					operandNode = null;
					break;
				}
				
				// Once the pending operator is full, an operator with a higher OperatorType
				// ordinal takes over its right child and becomes pending. A lower or equal one
				// leaves the tree as it was.
				if (((OperatorToken)node.getFirst()).getOperatorType().ordinal() > ((OperatorToken)operatorNode.getFirst()).getOperatorType().ordinal()) {
					node.setLeft(operatorNode.getRight());
					operatorNode.setRight(node);
					operatorNode = node;
				}

				break;
			case CALCULATOR:

				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					break;
				}
				if (calculatorNode == null) {
					calculatorNode = node;
				} 
				// An unfilled calculator first takes its left side: the right child of a full
				// operator, or else the pending operand.
				if (!calculatorNode.isFull()) {
					if (operatorNode != null && operatorNode.isFull()) {
						TokenNode rightNode = operatorNode.getRight();						
						calculatorNode.setChild(rightNode);
					} else {
						calculatorNode.setChild(operandNode);
						operandNode = null;
					}
					continue;
				}

				if (((CalculatorToken)node.getFirst()).getLevel() == 2) { //乘除法

					// In a+b*c, "+" already holds a and b. "*" takes b as its left and becomes the
					// right child of "+", then c fills "*", giving a+(b*c).
					if (((CalculatorToken)node.getFirst()).getLevel() > ((CalculatorToken)calculatorNode.getFirst()).getLevel()) {

						TokenNode rightNode = calculatorNode.getRight();
						node.setLeft(rightNode);
						calculatorNode.setRight(node);
						calculatorNode = node;

					} else {

						// Under a level 1 root, as in a+b*c/d, "/" takes the right child b*c of
						// "+" and replaces it. Otherwise, as in a*b/c, "/" takes the whole "*"
						// node, keeping left-to-right order.
						TokenNode parentNode = calculatorNode.getRoot();

						if (((CalculatorToken)node.getFirst()).getLevel() > ((CalculatorToken)parentNode.getFirst()).getLevel()) {

							TokenNode rightNode = parentNode.getRight();
							node.setLeft(rightNode);
							parentNode.setRight(node);
							calculatorNode = node;

						} else {

							node.setChild(calculatorNode);
							calculatorNode = node;
						}
					}
				} else if(((CalculatorToken)node.getFirst()).getLevel() == 1) {


					// The lower level takes the whole tree so far as its left side, so a*b+c gives
					// (a*b)+c.
					TokenNode parentNode = calculatorNode.getRoot();
					if (parentNode != null && parentNode.equals(calculatorNode)) {
						node.setChild(calculatorNode);
					} else {
						node.setChild(parentNode);
					}
					calculatorNode = node;
				}
				break;

			case LEFTMIDDLEBRACKET:
				if(middleBracketStack.isEmpty()) {
					middleBracketStack.push(node);
				}
				break;
			case RIGHTMIDDLEBRACKET:{

				List<IToken> subTokens = new ArrayList<> ();
				while (true) {
					TokenNode top = middleBracketStack.pop();
					if (top.isBracketNode()) {
						subTokens.add(0, new PlaceHoldToken(top));
						continue;
					} else if (top.getFirst().getType() == TokenType.LEFTMIDDLEBRACKET) {	
						break;
					} else if (top.isSingleTokenNode()) {
						subTokens.add(0, top.getFirst());
					} else {
						subTokens.add(0, new PlaceHoldToken(top));
					}
				}
				// The contents become one node marked as a middle-bracket node. It is stacked
				// again if an outer "[" is open; otherwise it becomes the operand.
				operandNode = parseTokens(subTokens);

				operandNode.setMiddleBracketNode(true);
				if (!middleBracketStack.isEmpty()) {
					middleBracketStack.push(operandNode);
				}
				break;
			}
			case CONNECT:

				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					break;
				}
				// While not full, the connect node receives the finished left clause. That clause
				// is the operator tree, once its right side is filled from the calculator or
				// operand, or else the bare operand.
				if (connectNode == null) {
					connectNode = node;
				}
				if (!connectNode.isFull()) {

					if (operatorNode != null) {
						if (calculatorNode != null) {
							operatorNode.setRight(calculatorNode.getRoot());
							calculatorNode = null;
						} else if (operandNode != null && !operatorNode.isFull()) {
							operatorNode.setRight(operandNode);
						}
						connectNode.setChild(operatorNode.getRoot());
					} else if (operandNode != null) {
						connectNode.setChild(operandNode.getRoot());
					}
				}

				// A full connect becomes the left child of the new one, so X c1 Y c2 Z builds ((X
				// c1 Y) c2 Z). Operator and operand then reset for the next clause.
				if (connectNode.isFull()) {
					node.setLeft(connectNode);
					connectNode = node;
				}

				operatorNode = null;
				operandNode = null;
				
				break;
			case CONST:
			case NUMBER:
				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					break;
				}

				// An operand ending in a comma collects the value, building lists like 1,2,3. An
				// unfilled calculator takes the operand and clears it; an unfilled operator takes
				// it but keeps it pending.
				if (operandNode == null) {
					operandNode = node;
				} else {					
					if (operandNode.getLast().getType() == TokenType.COMMA) {
						operandNode.addOperand(node.getFirst());
					} else {
						operandNode = node;
					}
				}

				if (calculatorNode != null && !calculatorNode.isFull()) {
					calculatorNode.setChild(operandNode);
					operandNode = null;
				} else if (operatorNode != null && !operatorNode.isFull()) {
					operatorNode.setChild(operandNode);
				}

				break;
			case COMMA:
				if (!bracketStack.isEmpty()) {

					// Inside brackets the pending operand is stacked before the comma, so
					// RIGHTBRACKET can split arguments. Outside, commas join the operand as a
					// list.
					if (token.getType() == TokenType.COMMA && operandNode != null) {
						bracketStack.push(operandNode);
						operandNode = null;
					}
			
					bracketStack.push(node);
					break;
				}

				if (operandNode == null) {
					operandNode = node;
				} else {
					operandNode.addOperand(node.getFirst());
				}
				break;
			case PLACEHOLD:
				// Unwraps a node from an earlier recursive parse and attaches it to an unfilled
				// operator, an unfilled connect, or the operand, in that order.
				PlaceHoldToken tmp = (PlaceHoldToken)node.getFirst();
				node = tmp.getNode();
				
				if ( operatorNode != null && !operatorNode.isFull()) {
					operatorNode.setChild(node);
					break;
				}

				if (connectNode != null && !connectNode.isFull()) {
					connectNode.setChild(node);
					break;
				} 

				if (operandNode == null) {
					operandNode = node;
				} else {					
					if (operandNode.getLast().getType() == TokenType.COMMA) {						
						operandNode.addOperand(tmp);
					}
				}
				break;
			case IF:
				if (!bracketStack.isEmpty()) {
					bracketStack.push(node);
					break;
				}

				// Mirrors CONNECT: the if node receives the finished condition from the operator,
				// method or table node, and a full if node becomes the next IF's left child.
				if (ifNode == null) {
					ifNode = node;
				}
				if (!ifNode.isFull()) {

					if (operatorNode != null) {
						if (calculatorNode != null) {
							operatorNode.setRight(calculatorNode.getRoot());
							calculatorNode = null;
						} else if (operandNode != null && !operatorNode.isFull()) {
							operatorNode.setRight(operandNode);
						}
						ifNode.setChild(operatorNode.getRoot());
						operatorNode = null;
					} else if (methodNode != null) {
						ifNode.setChild(methodNode.getRoot());
						methodNode = null;
					} else if(tableNode != null) {
						ifNode.setChild(tableNode.getRoot());
						tableNode = null;
					}
				}

				if (ifNode.isFull()) {
					node.setLeft(ifNode);
					ifNode = node;
				}

				operandNode = null;
				break;
			case METHOD:
				// Method and table nodes get their arguments at the closing bracket and, once set,
				// are returned in place of any other tree.
				methodNode = new MethodTokenNode(token);
				break;
			case TABLE:
				tableNode = new TableTokenNode(token);
				break;
			case RETURN:
				returnNode = node;
				if(returnSubTokens != null) {					
					returnSubTokens.clear();
				}
				break;
			default:
				throw new ParseException("unknown token type");
			}
		}

		// Completes pending nodes. The calculator gets the last operand as its right side; the
		// operator gets the operand, or else the calculator tree.
		if (calculatorNode != null && operandNode != null) {
			calculatorNode.setRight(operandNode);
		}
		if (operatorNode != null) {
			if (operandNode != null) {
				operatorNode.setRight(operandNode);
			} else if (calculatorNode != null) {
				operatorNode.setRight(calculatorNode.getRoot());
			}
			isFieldOp(operatorNode);
		}

		if (methodNode != null) {
			return methodNode;
		}

		if (tableNode != null) {
			return tableNode;
		}

		if (connectNode != null && operatorNode != null) {
			connectNode.setRight(operatorNode.getRoot());
		}

		if (ifNode != null) {
			if (connectNode != null) {
				ifNode.setRight(connectNode);
			} else if (operatorNode != null) {
				ifNode.setRight(operatorNode);
			}
		}
		
		// The root is chosen in this order: if, connect, operator, calculator, then the operand,
		// which is null for an empty token list.
		return ifNode == null
				? (connectNode == null
				? (operatorNode == null ? (calculatorNode == null ? operandNode : calculatorNode.getRoot()) 
						: operatorNode.getRoot()) : connectNode.getRoot()) : ifNode.getRoot();
	}
	
	/**
	 * Flags the operator token only when both children are single FIELD tokens; bracket nodes or a
	 * missing child leave it unflagged.
	 */
	private void isFieldOp(TokenNode operatorNode) {
		if (operatorNode == null) {
			return;
		}
		TokenNode leftNode = operatorNode.getLeft();
		TokenNode rightNode = operatorNode.getRight();
		if (leftNode == null || leftNode.isBracketNode() || rightNode == null || rightNode.isBracketNode()) {
			return;
		}
		TokenType LeftType = leftNode.getFirst().getType();
		TokenType rightType = rightNode.getFirst().getType();
		if (TokenType.FIELD == LeftType && rightType == TokenType.FIELD) {
			operatorNode.getFirst().setIsFieldOp(true);
		}
		return;
	}
		
	/**
	 * Evaluates 1.5*2.523 with rule type "2" and two sample params, then prints the ConfigRuleExpr
	 * object rather than the returned result.
	 */
	private static void test() throws ParseException {
		ConfigRuleExpr test = new ConfigRuleExpr("1.5*2.523","2");
		ExprContext ctx = new ExprContext();

		Map<String, Object> requireData = new HashMap<>();
		requireData.put("THP", new BigDecimal("2.5"));
		requireData.put("ZTHP_QTY", new BigDecimal("1.5"));
		ctx.addPreDefinedParam("params", requireData);
		test.execute(ctx);
		System.out.println(test);
	}

	public static void main(String[] args) throws ParseException {
		test();
	}
}
