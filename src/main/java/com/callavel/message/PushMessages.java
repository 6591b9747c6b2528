/*
 * Message patterns of PushException, keyed by field name as the error code; {0} and {1} take the
 * parameters in the order they are passed.
 */
package com.callavel.message;

/**
 * Texts of PushException's codes, filled in with java.text.MessageFormat.
 */
public class PushMessages {
	public static final String CALLAVEL340001 = "Config file {0} could not be read: {1}";
	public static final String CALLAVEL340006 = "Parameter t is missing";
	public static final String CALLAVEL340007 = "Short URL {0} was not found";
	public static final String CALLAVEL340008 = "No data source is configured";
	public static final String CALLAVEL340009 = "Data source {0} was not found";
	/**
	 * ShortUrl raises this on an SQLException, with the SQL and the key in brackets as the binds.
	 */
	public static final String CALLAVEL340010 = "SQL {0} with binds {1} failed";
}
