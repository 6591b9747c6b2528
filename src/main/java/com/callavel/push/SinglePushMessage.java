/*
 * One delivery unit: a single person, terminal and topic with the message content and MQTT
 * properties, produced by MessageEngine's fan-out and handed to MessageProcessors. The properties
 * map is copied on construction, so later changes to the caller's map are not seen.
 */
package com.callavel.push;

import java.util.HashMap;
import java.util.Map;

public class SinglePushMessage {
	private String person =  null;
	private Terminal terminal =  null;
	private String topic =  null;
	private Object content =  null;
	private Map<String, Object> properties =  new HashMap<String, Object>();

	public SinglePushMessage(String person, Terminal terminal, String topic, Object content, Map<String, Object> properties) {
		this.person = person;
		this.topic = topic;
		this.terminal = terminal;
		// Content is shared, not copied: every delivery made from one PushMessage holds the same
		// object.
		this.content = content;
		if(properties!=null){
			this.properties.putAll(properties);
		}
	}

	public String getPerson() {
		return person;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public String getTopic() {
		return topic;
	}

	public Object getContent() {
		return content;
	}

	/**
	 * Builds the per-device topic: person p1, type MobileDevice, account M01 and topic /chat give
	 * /p1/MobileDevice/M01/chat; the topic is appended as is, so only its own leading slash
	 * separates it.
	 */
	public String getRealTopic() {
		return "/" + person + "/" + terminal.getType() + "/" + terminal.getAccountNumber() + topic;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
