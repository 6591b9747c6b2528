/*
 * Runs the MQTT subscriber that feeds the push topic into MessageEngine. The constructor builds
 * connect options and a file-persisted client from CallavelConfig, so CallavelConfig.init must
 * have run first. subscribe then connects, retrying without limit, and subscribes to /PushServer
 * at QoS 2. The callback forwards each arrival to MessageEngine.execute and, when the connection
 * drops, repeats the connect-and-subscribe sequence. instance() lazily creates and subscribes one
 * shared server; main initialises the configuration from its first argument and starts one
 * directly.
 */
package com.callavel.push;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class PushServer {
	private MqttClient client =  null;
	MqttConnectOptions   connectOptions =  null;
	/**
	 * The client id is fixed, so the broker sees every connection from this server as the same
	 * client.
	 */
	public static final String CLIENT_ID =  "PushServer.r";
	public static final String PUSH_TOPIC =  "/PushServer";
	/**
	 * QoS 2 requests exactly-once delivery of each push request.
	 */
	private final int qos =  2;


	private final Logger logger =  Logger.getLogger(PushServer.class);

	private static PushServer instance = null;

	public static void main(String[] args) {
		// args[0] is the config file path; a null servlet context is passed to processor setup.
		CallavelConfig.init(null, args[0]);
		new PushServer().subscribe();
	}

	public static PushServer instance() {
		// The first caller blocks until the broker is reached and the subscription succeeds.
		if(instance == null) {
			instance = new PushServer();
			instance.subscribe();
		}
		return instance;
	}

	private PushServer() {
		try {
			connectOptions = new MqttConnectOptions();
			connectOptions.setCleanSession(CallavelConfig.isCleanSession());
			connectOptions.setConnectionTimeout(CallavelConfig.getConnectionTimeout());
			connectOptions.setKeepAliveInterval(CallavelConfig.getKeepAliveInterval());
			connectOptions.setUserName(CallavelConfig.getMqttServerUsername());
			connectOptions.setPassword(CallavelConfig.getMqttServerPassword().toCharArray());
			
			// In-flight messages are persisted under the receive cache directory that
			// CallavelConfig.init created.
			MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(CallavelConfig.getReceiveCache());
			// getMqttServer throws when no broker is configured, which the catch below rethrows as
			// RuntimeException.
			client = new MqttClient(CallavelConfig.getMqttServer(), PushServer.CLIENT_ID, dataStore);
			// 设置监听器
			client.setCallback(new MqttCallback() {

				public void connectionLost(Throwable cause) {
					logger.info("Connection to "+ CallavelConfig.getMqttServer()+" lost!" + cause);
					// Reconnects on the callback thread and blocks it until the broker is
					// reachable again, then subscribes anew: a clean session has lost the subscription.
					subscribe();
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
				}

				public void messageArrived(String topicName, MqttMessage message) throws Exception {
					if(logger.isDebugEnabled()) {
						Timestamp time = new Timestamp(System.currentTimeMillis());
						// The payload is decoded with the platform charset only for this log line;
						// MessageEngine decodes it as UTF-8 itself.
						logger.debug("Time:\t" + time.toString() + "  Topic:\t" + topicName + "  Message:\t" + new String(message.getPayload()) + "  QoS:\t" + message.getQos());
					}
					MessageEngine.execute(topicName, message);
				}

			});


		} catch(Exception e) {
			final String message = "Unable to set up client: " + e.toString();
			logger.error(message, e);
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Subscribes only after connectWithRetry returns; a subscribe failure is not retried and
	 * propagates as RuntimeException, on the callback thread when triggered by connectionLost.
	 */
	private void subscribe() {
		// 连接
		connectWithRetry();
		// 订阅
		try {
			String[] topicFilters =  new String[] { PUSH_TOPIC }; // 主题
			int[] qos_s =  new int[] { qos };
			client.subscribe(topicFilters, qos_s);
			logger.info("Subscribing to topic \"" + PUSH_TOPIC + "\" Qos " + qos);
		} catch(MqttException e) {
			final String message = "Subscribing to topic \"" + PUSH_TOPIC + "\" Qos " + qos + " error! " + e.getMessage();
			logger.error(message, e);
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Retries until connected or the thread is interrupted, sleeping the reconnect interval
	 * between attempts; there is no give-up limit.
	 */
	private void connectWithRetry() {
		boolean notConnected =  true;
		while(notConnected && !Thread.currentThread().isInterrupted()) {
			try {
				client.connect(connectOptions);
			} catch(Exception e) {
				logger.info("Connection attempt failed with '" + e.getCause() + "'. Retrying.");
			}
			// Success is judged by isConnected rather than by the absence of an exception.
			if(client.isConnected()) {
				logger.info("Connected to " + CallavelConfig.getMqttServer() + " with client id: " + client.getClientId());
				notConnected = false;
			} else {
				waitBeforeReconnect();
			}
		}
	}

	private void waitBeforeReconnect() {
		try {
			Thread.sleep(CallavelConfig.getReConnectInterval());
		} catch(InterruptedException ie) {
			// Restoring the interrupt flag makes the loop condition in connectWithRetry end the
			// retries.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads the client field, which exists once the constructor has returned without throwing.
	 */
	public String getStatus() {
		StringBuffer sb = new StringBuffer();
		sb.append("connection: \n");
		sb.append("\t status: " + (client.isConnected() ? "connected" : "disconnected") + "\n");
		sb.append("\t client id: " + client.getClientId() + "\n");
		sb.append("\t cleanSession: " + CallavelConfig.isCleanSession() + "\n");
		sb.append("\t connectionTimeout: " + CallavelConfig.getConnectionTimeout() + "\n");
		sb.append("\t keepAliveInterval: " + CallavelConfig.getKeepAliveInterval() + "\n");
		sb.append("\t cache path: " + CallavelConfig.getReceiveCache() + "\n");

		sb.append("subscribe: \n");
		sb.append("\t topic name: topic: \"" + PUSH_TOPIC + "\"\n");
		sb.append("\t qos: " + qos + "\n");
		return sb.toString();
	}
}
