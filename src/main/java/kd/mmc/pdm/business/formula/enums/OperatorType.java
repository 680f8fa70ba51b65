package kd.mmc.pdm.business.formula.enums;

/**
 * Operator kinds shared by comparison, assignment and arithmetic tokens; CalculatorToken handles
 * only PLUS, MINUS, MULTIPLE, DIVIDE and REMAINDER.
 */
public enum OperatorType
{

	/**
	 * 在值范围之间
	 */
	BETWEEN,
	/**
	 * 不在值范围之间
	 */
	NOTBETWEEN,
	/**
	 * 包含于
	 */
	IN,
	/**
	 * 不包含于
	 */
	NOTIN,
	/***
	 * 包含
	 */
	LIKE,
	/***
	 * 不包含
	 */
	NOTLIKE,
	/**
	 * 等于
	 */
	EQUALS,

	/**
	 * 赋值
	 */
	SETVAL,
	/**
	 * 不等于
	 */
	NOTEQUALS,
	/**
	 * 非
	 */
	NOT,
	/**
	 * 大于
	 */
	OVER,
	/**
	 * 小于
	 */
	LESS,
	/**
	 * 大于等于
	 */
	EQUALSOVER,
	/**
	 * 小于等于
	 */
	EQUALSLESS,

	/**
	 * +
	 */
	PLUS,
	/**
	 * -
	 */
	MINUS,
	/**
	 * *
	 */
	MULTIPLE,
	/**
	 * /
	 */
	DIVIDE,

	/**
	 * %
	 */
	REMAINDER,

	/**
	 * 为空
	 */
	ISNULL,
	/**
	 * 不为空
	 */
	ISNOTNULL

}
