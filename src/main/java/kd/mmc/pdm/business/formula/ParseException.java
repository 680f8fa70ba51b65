/*
 * Checked exception parse throws when a character cannot start any known token.
 */
package kd.mmc.pdm.business.formula;

public class ParseException extends Exception {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构建一个新的异常信息.
	 */
	public ParseException(final String message) {
		super(message);
	}

}
