/*
 * Names the two ways of joining conditions: both true, or either true.
 */
package kd.mmc.pdm.business.formula.enums;

public enum ConnectType
{

	/**
	 * 并且
	 */
	AND,
	/**
	 * 或
	 */
	OR,

}
