package com.callavel.exception;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime exception whose message is "CODE: text", the text being the public static String field
 * named CODE in a messages class, with the parameters filled in by MessageFormat.
 */
public class BaseRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseRuntimeException(String message) {
		super(message);
	}

	public BaseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseRuntimeException(Class<?> messagesClass, String errCode, List<Object> errParams) {
		super(format(messagesClass, errCode, errParams));
	}

	public BaseRuntimeException(Class<?> messagesClass, String errCode, List<Object> errParams, Throwable cause) {
		super(format(messagesClass, errCode, errParams), cause);
	}

	protected static List<Object> toList(Object[] params) {
		// Copied into an ArrayList so the list can be changed. A null array gives an empty list.
		return params == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(params));
	}

	private static String format(Class<?> messagesClass, String errCode, List<Object> errParams) {
		String pattern;
		try {
			// A code with no public static field of that name, or one that is not a String, falls
			// back to the code and the parameter list, e.g. "X: [a, b]".
			pattern = (String) messagesClass.getField(errCode).get(null);
		} catch (Exception e) {
			return errCode + ": " + errParams;
		}
		// For example, CALLAVEL050017 with "push-server" gives "CALLAVEL050017: Setting
		// push-server is not configured".
		return errCode + ": " + MessageFormat.format(pattern, errParams.toArray());
	}
}
