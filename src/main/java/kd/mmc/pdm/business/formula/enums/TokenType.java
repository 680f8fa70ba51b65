package kd.mmc.pdm.business.formula.enums;

/**
 * Kind of each token; TokenNode checks COMMA to count parameters, and ConstToken checks CONST,
 * NUMBER, COMMA and PLACEHOLD to decide what to push.
 */
public enum TokenType
{
	/**
	 * 字段
	 */
	COLUMN,
	/**
	 * 过滤参数
	 */
	FILTERPARAM,
	/**
	 * 逻辑运算符
	 */
	CONNECT,
	/**
	 * 运算符
	 */
	OPERATOR,
	/**
	 * 运算符
	 */
	CALCULATOR,
	/**
	 * 属性取值器
	 */
	ATTRIBUTEFETCHER,
	/**
	 * 字符常量
	 */
	CONST,
	/**
	 * 数字常量
	 */
	NUMBER,
	/**
	 * 分隔符，英文逗号
	 */
	COMMA,
	/**
	 * 语句后续行分号
	 */
	SEMICOLON,
	/**
	 * 左括号
	 */
	LEFTBRACKET,
	/**
	 * 右括号
	 */
	RIGHTBRACKET,
	/**
	 * 方括号左
	 */
	LEFTMIDDLEBRACKET,
	/**
	 * 方括号右
	 */
	RIGHTMIDDLEBRACKET,
	/**
	 * 空字节占位
	 */
	PLACEHOLD,

	/**
	 * IF语句
	 */
	IF,
	/**
	 * ELSE语句
	 */
	ELSE,
	/**
	 * RETURN语句
	 */
	RETURN,

	/**
	 * 函数调用
	 */
	METHOD,
	/**
	 * 字段调用
	 */
	FIELD,
	/**
	 * 表格属性
	 */
	TABLE,
}
