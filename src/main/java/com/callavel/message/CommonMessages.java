package com.callavel.message;

/**
 * Texts of CommonException's codes, filled in with java.text.MessageFormat.
 */
public class CommonMessages {
	/**
	 * The field name is the error code. {0} is the first parameter given to
	 * CommonException.create.
	 */
	public static final String CALLAVEL050017 = "Setting {0} is not configured";
}
