/*
 * Delivers single push messages by publishing them over one MQTT client, which all calls on this
 * processor instance share. setProperty reacts only to terminal-type. isMatch then accepts
 * messages whose terminal type equals it, or every message when it is unset. execute builds the
 * payload from the message content and reads the QoS and retained flag from the message
 * properties. getClient creates the client lazily and reconnects it whenever it is found
 * disconnected, so a dropped connection is recovered on the next send.
 */
package com.callavel.push.processor;

import com.callavel.push.CallavelConfig;
import com.callavel.push.MessageEngine;
import com.callavel.push.SinglePushMessage;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * Publishes each message's content as UTF-8 text to its real topic on the MQTT server, with the
 * QoS and retained flag of the incoming message. The attribute terminal-type limits it to
 * terminals of that type.
 */
public class MqttMessageProcessor implements MessageProcessor {
	public static final String CLIENT_ID = "PushServer.s";
	public static final String TERMINAL_TYPE = "terminal-type";

	private final Logger logger = Logger.getLogger(MqttMessageProcessor.class);

	private String terminalType = null;
	private MqttClient client = null;

	public void setProperty(String name, String value, ServletContext servletContext) {
		if (TERMINAL_TYPE.equals(name)) {
			terminalType = value;
		}
	}

	public boolean isMatch(SinglePushMessage message) {
		return terminalType == null || terminalType.equals(message.getTerminal().getType());
	}

	public void execute(SinglePushMessage message) throws Exception {
		MqttMessage mqttMessage = new MqttMessage(message.getContent().toString().getBytes("UTF-8"));
		// The casts require QOS to be an Integer and RETAINED a Boolean in the properties; if
		// either is absent, unboxing the null throws NullPointerException.
		mqttMessage.setQos((Integer) message.getProperties().get(MessageEngine.QOS));
		mqttMessage.setRetained((Boolean) message.getProperties().get(MessageEngine.RETAINED));
		getClient().publish(message.getRealTopic(), mqttMessage);
	}

	/**
	 * Creates the client on first use and connects it when it is not connected.
	 */
	private synchronized MqttClient getClient() throws MqttException {
		// Synchronized so that concurrent sends create one client and connect it once. The client
		// keeps its in-flight state in a file store under the send cache folder.
		if (client == null) {
			client = new MqttClient(CallavelConfig.getMqttServer(), CLIENT_ID, new MqttDefaultFilePersistence(CallavelConfig.getSendCache()));
		}
		if (!client.isConnected()) {
			MqttConnectOptions connectOptions = new MqttConnectOptions();
			connectOptions.setCleanSession(CallavelConfig.isCleanSession());
			connectOptions.setConnectionTimeout(CallavelConfig.getConnectionTimeout());
			connectOptions.setKeepAliveInterval(CallavelConfig.getKeepAliveInterval());
			connectOptions.setUserName(CallavelConfig.getMqttServerUsername());
			connectOptions.setPassword(CallavelConfig.getMqttServerPassword().toCharArray());
			client.connect(connectOptions);
			logger.info("Connected to " + CallavelConfig.getMqttServer() + " with client id: " + client.getClientId());
		}
		return client;
	}
}
