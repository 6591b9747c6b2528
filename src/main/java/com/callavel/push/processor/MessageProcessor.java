package com.callavel.push.processor;

import com.callavel.push.SinglePushMessage;

import javax.servlet.ServletContext;

/**
 * Delivers single push messages; listed by class name under message-processor in callavel.xml,
 * each attribute of its class element is passed to setProperty.
 */
public interface MessageProcessor {
	/**
	 * Called once for each attribute of the processor's class element in callavel.xml.
	 */
	void setProperty(String name, String value, ServletContext servletContext);

	boolean isMatch(SinglePushMessage message);

	void execute(SinglePushMessage message) throws Exception;
}
