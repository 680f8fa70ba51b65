package kd.mmc.pdm.business.formula;

/**
 * Provides various constants used in the expressions implementation.
 */
public class FormulaConstants {

	public static final boolean VERBOSE_EXPR_EXECUTION = false;
	public static final boolean VERBOSE_EXPR_PARSING = false;
	public static final boolean VERBOSE_LEXER_PARSING = false;

	/**
	 * Prefix that marks a column reference in formula text.
	 */
	public static final String PREFIX_COLUMN = "@";
	/**
	 * Prefix that marks a parameter reference in formula text.
	 */
	public static final String PREFIX_PARAM = "#";
}
