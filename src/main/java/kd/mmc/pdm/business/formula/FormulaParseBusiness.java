/*
 * Turns a formula or rule expression string into a flat list of IToken objects in one
 * left-to-right pass over a char array. parse dispatches on the character at pos, and the helpers
 * nextToken, nextPhrase, isField, createField and createColAndParams move that shared cursor and
 * append to the shared tokens list. Some state carries across characters: a pending ColumnToken
 * waits for a following '.', isTable stays on from the table keyword until ')', and a seen if
 * keyword changes how '=' is read. A character that starts no known token ends parsing with
 * ParseException.
 */
package kd.mmc.pdm.business.formula;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.pdm.business.formula.enums.ConnectType;
import kd.mmc.pdm.business.formula.enums.OperatorType;
import kd.mmc.pdm.business.formula.enums.TokenType;
import kd.mmc.pdm.business.formula.token.AttributeFetchToken;
import kd.mmc.pdm.business.formula.token.CalculatorToken;
import kd.mmc.pdm.business.formula.token.ColumnToken;
import kd.mmc.pdm.business.formula.token.ConnectToken;
import kd.mmc.pdm.business.formula.token.ConstToken;
import kd.mmc.pdm.business.formula.token.FieldToken;
import kd.mmc.pdm.business.formula.token.IFToken;
import kd.mmc.pdm.business.formula.token.MethodToken;
import kd.mmc.pdm.business.formula.token.OperatorToken;
import kd.mmc.pdm.business.formula.token.ParamToken;
import kd.mmc.pdm.business.formula.token.TableToken;

public class FormulaParseBusiness {

    /**
     * Expression text, read only through the cursor pos; every helper advances or rewinds pos, so
     * the order of calls in parse matters.
     */
    private char[] chars;
	private int pos;
	/**
	 * Rule type; only the value "3" changes parsing, turning a '=' that comes before any if into
	 * SETVAL.
	 */
	private String type;
	// 是否是table
	private boolean isTable = false;

	/**
	 * With no rule type, every '=' becomes EQUALS.
	 */
	public FormulaParseBusiness(String exprStr) {
		this.chars = exprStr.toCharArray();
	}

	public FormulaParseBusiness(String exprStr, String ruleType) {
		this.chars = exprStr.toCharArray();
		this.type = ruleType;
	}

	/**
	 * Skips leading whitespace, then collects characters until a delimiter or whitespace; '$',
	 * '_', '@', '#' and quotes are not delimiters, so "$a_b" comes back whole.
	 */
	private String nextToken() {

		boolean isTokenFound = false;
		int wordStart = -1;

		while (true) {
			// 结束
			if (pos == this.chars.length) {
				// At the end of input the pending word runs to the last character.
				return new String(this.chars, wordStart, pos - wordStart);
			}

			char c = this.chars[pos++];
			switch (c) {
			case '%':
			case '=':
			case '+':
			case '*':
			case ',':
			case ';':
			case '/':
			case '-':
			case '.':
			case '(':
			case ')':
			case '>':
			case '<':
				// Rewinds so parse reads the delimiter itself next; e.g. "ab+" returns "ab" with
				// pos on '+', and a delimiter before any word returns "".
				pos--;
				if (isTokenFound) {
					return new String(this.chars, wordStart, pos - wordStart);
				}
				return "";
			case ' ':
			case '\n':
			case '\r':
				if (isTokenFound) {
					// pos is already past the space, hence the extra -1; "abc d" returns "abc"
					// with pos on 'd'.
					return new String(this.chars, wordStart, pos - wordStart - 1);
				}
				break;
			default:
				if (!isTokenFound) {
					wordStart = pos - 1;
					isTokenFound = true;
				}
			}
		}
	}

	/**
	 * Returns the text from the first quote to the next quote of either kind, quotes included, so
	 * 'abc' becomes "'abc'".
	 */
	private String nextPhrase() {
		boolean isTokenFound = false;
		int wordStart = -1;

		while (true) {
			char c = this.chars[pos++];
			switch (c) {
			case '"':
			case '\'': {
				if (!isTokenFound) {
					isTokenFound = true;
					wordStart = pos - 1;
				} else {
					return new String(this.chars, wordStart, pos - wordStart);
				}
				break;
			}
			default:
			}
		}
	}

	/**
	 * True when the text from pos to the next comma (or the end) is empty or only whitespace, e.g.
	 * "$a, x" gives true, while "$a.b" gives false because ".b" remains.
	 */
	private boolean isField(String word) {
		boolean retFlag = false;
		int index = pos;
		int length = chars.length;
		StringBuilder sb = new StringBuilder();
		while (index < length) {
			char c = this.chars[index++];
			String c1 = String.valueOf(c);
			if (",".equals(c1)) break;
			sb.append(c1);
		}
		sb.append(word);
		String tarObj = sb.toString();
		int tarLength = tarObj.trim().length();
		if(tarLength==word.trim().length()) retFlag = true;
		return retFlag;
	}

	/**
	 * After a comma, looks ahead without moving pos; only if everything up to the next comma or
	 * the end is letters, digits, '_' or spaces is the next word added as a FieldToken.
	 */
	private void createField() {
		String str = "[a-zA-Z0-9]";
		// 创建字段
		int index = pos;
		int length = chars.length;
		boolean flag = true;
		while (index < length) {
			char c = this.chars[index];
			String c1 = String.valueOf(c);
			// Any other character, such as '.', leaves the segment to the main loop instead.
			if ("_".equals(c1) || ",".equals(c1) || " ".equals(c1) || c1.matches(str)) {
				if (",".equals(c1)) {
					flag = true;
					break;
				}
			} else {
				flag = false;
				break;
			}
			index++;
		}
		if (flag) {
			String word = this.nextToken();
			if(word!=null) word = word.trim();
			tokens.add(new FieldToken(word));
		}
	}

	/**
	 * If a '.' follows, returns a bare "params" column for the '.' branch of parse to attach;
	 * otherwise adds an AttributeFetchToken for the word at once. Only the returned column reaches
	 * the caller; the assignments to current and param stay local.
	 */
	private ColumnToken createColAndParams(String word, ColumnToken col, AttributeFetchToken current, ParamToken param) {
		if (pos <= this.chars.length - 1 && this.chars[pos] == '.') {
			col = new ColumnToken("params", false);
		} else {
			col = new ColumnToken("params", false);
			current = new AttributeFetchToken();
			tokens.add(current);
			current.setCol(col);
			param = new ParamToken(word, false);
			if (current != null)
				current.setParam(param);
			// Nothing is left pending, so a later '.' builds its own fetch with a null column.
			col = null;
		}
		return col;
	}

	/**
	 * Shared output list that parse and the helpers append to.
	 */
	private List<IToken> tokens = new ArrayList<IToken>();

	public List<IToken> parse() throws ParseException {
		ColumnToken col = null;
		ParamToken param = null;
		AttributeFetchToken current = null;

		IFToken ifToken = null;

		char c;
		// Only pos is reset; tokens is not, so a second call appends to the list from the first.
		this.pos = 0;
		while (this.pos < this.chars.length) {
			c = this.chars[pos];
			String str = "[a-zA-Z0-9]";
			// 分析c的类型
			switch (c) {
			case '\n':
			case '\r':
			case ';':
			case ' ': {
				pos++;
				continue;
			}
			case '"':
			case '\'': { // 创建常量或者字符串
				// nextPhrase starts on the quote itself, so the constant keeps its quotes.
				String word = nextPhrase();
				tokens.add(new ConstToken(word, TokenType.CONST));
				continue;
			}
			// 创建字段和参数
			case '$': {
				// pos still points at '$', so the word includes it, e.g. "$set_default".
				String word = nextToken();
				// 创建方法
				if ("$set_default".equalsIgnoreCase(word)) {
					tokens.add(new MethodToken(word));
				} else if (isField(word)){
					// 创建字段
					tokens.add(new FieldToken(word));
				} else if (isTable && "$self".equalsIgnoreCase(word)) {
					// In table mode "$self" sets a "field" column so that the following ".name"
					// becomes a FieldToken.
					col = new ColumnToken("field", false);
				} else {
					col = new ColumnToken("params", false);
				}
				continue;
			}

			// 创建计算符
			case '%': {
				this.pos++;
				tokens.add(new CalculatorToken(OperatorType.REMAINDER));
				continue;
			}
			case '(': {
				this.pos++;
				tokens.add(new ConstToken("(", TokenType.LEFTBRACKET));
				continue;
			}
			case ')': {
				this.pos++;
				tokens.add(new ConstToken(")", TokenType.RIGHTBRACKET));
				// Table mode lasts only until the next closing bracket.
				isTable = false;
				continue;
			}
			case '*': {
				this.pos++;
				tokens.add(new CalculatorToken(OperatorType.MULTIPLE));
				continue;
			}
			case '+': {
				this.pos++;
				tokens.add(new CalculatorToken(OperatorType.PLUS));
				continue;
			}
			case ',': {
				this.pos++;
				tokens.add(new ConstToken(",", TokenType.COMMA));
				// 后面是否创建字段
				createField();
				continue;
			}
			case '-': {
				this.pos++;
				// 减符号还是负号
				if ((tokens.size() > 0 && (tokens.get(tokens.size() - 1)).getType() == TokenType.OPERATOR)
						|| tokens.isEmpty()) {
					// Reached when the list is empty or the last token reports OPERATOR, so '-' is
					// a sign: "-3+1" at the start gives constant "-3", then PLUS.
					String word = nextToken();
					// 创建负数
					// 创建字段
					if (word.startsWith("@")) {
						// Signed references only set the pending column or parameter and add no
						// token here.
						col = new ColumnToken(word, true);
					} else if (word.startsWith("#")) {
						param = new ParamToken(word, true);
					} else {
						tokens.add(new ConstToken("-" + word, TokenType.NUMBER));
					}
				} else {
					// After any other token '-' is subtraction.
					tokens.add(new CalculatorToken(OperatorType.MINUS));
				}
				continue;
			}
			case '.': {
				this.pos++;
				// A trailing '.' is skipped.
				if (this.pos == this.chars.length) {
					continue;
				}
				String colName = "";
				if(col!=null)
					colName = col.getColName();
				// 判断table.field.uniid 和folder.parameter.projectnumber
				if ("field".equalsIgnoreCase(colName) && isTable) {
					// Table-mode fetch such as "$self.uniid" yields just the field name.
					String word = this.nextToken();
					// 创建字段
					tokens.add(new FieldToken(word));
				} else {
					// Otherwise the pending column, possibly null, is paired with the following
					// word; col is kept, so later dots reuse it.
					tokens.add(current = new AttributeFetchToken());
					current.setCol(col);
					String word = this.nextToken();
					// 创建字段
					param = new ParamToken(word, false);
					if (current != null)
						current.setParam(param);
				}
				continue;
			}
			case '/': {
				this.pos++;
				tokens.add(new CalculatorToken(OperatorType.DIVIDE));
				continue;
			}
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9': {
				// nextToken stops at '.', so this is only the integer part.
				String word = this.nextToken();
				int index = this.pos;
				// Joins a fraction only when at least one character follows the dot: "12.50" gives
				// "12.50".
				if (this.chars.length - 1 >= this.pos + 1 && '.' == this.chars[this.pos]) {
					pos += 1;
					String word2 = this.nextToken();
					String str2 = "^[0-9]*$";
					if (word2 != null && word2.matches(str2)) {
						word = word + "." + word2;
					} else {
						// A non-digit fraction such as "12.x" rewinds to the dot, leaving "12" and
						// the '.' branch.
						pos = index;
					}
				}
				// 创建常量
				tokens.add(new ConstToken(word, TokenType.NUMBER));
				continue;
			}
			case '<': {
				this.pos++;
				// Looks one character ahead: "<=" and "<>" consume two characters, a lone '<' one.
				if (this.chars[pos] == '=') {
					tokens.add(new OperatorToken(OperatorType.EQUALSLESS));
					this.pos++;
				} else if (this.chars[pos] == '>') {
					tokens.add(new OperatorToken(OperatorType.NOTEQUALS));
					this.pos++;
				} else {
					tokens.add(new OperatorToken(OperatorType.LESS));
				}
				continue;
			}
			case '=': {
				this.pos++;
				// 未出现if时
				if (ifToken == null) {
					// 规则类型为3时为赋值
					if ("3".equals(this.type)) {
						tokens.add(new OperatorToken(OperatorType.SETVAL));
					} else {
						tokens.add(new OperatorToken(OperatorType.EQUALS));
					}
				} else {
					// ifToken is never cleared, so every '=' after an if is a comparison.
					tokens.add(new OperatorToken(OperatorType.EQUALS));
				}
				continue;
			}
			case '>': {
				// Pre-increment moves onto the character after '>' before testing for ">=".
				c = this.chars[++this.pos];
				if (c == '=') {
					tokens.add(new OperatorToken(OperatorType.EQUALSOVER));
					this.pos++;
				} else {
					tokens.add(new OperatorToken(OperatorType.OVER));
				}
				continue;
			}
			case 'a':
			case 'A': {
				String word = nextToken();
				if ("and".equalsIgnoreCase(word)) {
					tokens.add(new ConnectToken(ConnectType.AND));
				} else {
					// Any other word starting with a or A is a column or parameter reference.
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			// 判断字段包括in
			case 'i':
			case 'I': {
				String word = nextToken();
				if (("in").equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.IN));
				} else if ("is".equalsIgnoreCase(word)) {
					// "is not null" and "is null" need further words; any other follow-up adds no
					// token.
					word = nextToken();
					if ("not".equalsIgnoreCase(word)) {
						word = nextToken();
						if ("null".equalsIgnoreCase(word)) {
							tokens.add(new OperatorToken(OperatorType.ISNOTNULL));
						}
					} else if ("null".equalsIgnoreCase(word)) {
						tokens.add(new OperatorToken(OperatorType.ISNULL));
					}
				} else if ("if".equalsIgnoreCase(word)) {
					// Marks the if so later '=' signs stay comparisons.
					ifToken = new IFToken();
					tokens.add(ifToken);
				} else {
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			case 'l':
			case 'L': {
				String word = nextToken();
				if ("like".equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.LIKE));
				} else {
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			// 判断not或者字段
			case 'n':
			case 'N': {
				String word = nextToken();
				if ("not".equalsIgnoreCase(word)) {
					tokens.add(new OperatorToken(OperatorType.NOT));
				} else {
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			// 创建op
			// 创建字段
			case 'o':
			case 'O': {
				String word = nextToken();
				if ("or".equalsIgnoreCase(word)) {
					tokens.add(new ConnectToken(ConnectType.OR));
				} else {
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			case 's':
			case 'S': {
				String word = nextToken();
				// 创建方法
				if ("set_default".equals(word)) {
					tokens.add(new MethodToken(word));
				} else {
					// 创建字段
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			case 'T':
			case 't': {
				String word = nextToken();
				// 创建table,表
				if ("table".equalsIgnoreCase(word)) {
					// The word after table is the table name, and table mode starts.
					word = nextToken();
					tokens.add(new TableToken(word));
					isTable = true;
				} else {
					// 创建字段
					col = createColAndParams(word, col, current, param);
				}
				continue;
			}
			default: {
				String c1 = String.valueOf(c);
				// Digits were handled above, so this catches letters without a keyword branch.
				if (c1.matches(str)) {
					String word = nextToken();
					// 创建字段
					col = createColAndParams(word, col, current, param);
				} else {
					// Reached for characters such as '@', '#', '_' or '!' at the start of a token.
					throw new ParseException("unknown character");
				}
			}
			}
		}
		// Returns the shared list itself.
		return tokens;
	}
}
