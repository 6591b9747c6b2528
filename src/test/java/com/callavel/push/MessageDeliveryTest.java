/*
 * End-to-end tests of the push path. The web app is started, and persons e2eA and e2eB are
 * inserted with their terminals. A test MQTT client on the local broker then subscribes under each
 * person and publishes requests to PushServer.PUSH_TOPIC. Delivered messages are collected as
 * "topic payload qos" strings. receive waits for them and sorts them, so the checks do not depend
 * on arrival order.
 */
package com.callavel.push;

import static org.junit.Assert.assertEquals;

import com.callavel.push.util.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageDeliveryTest {
	/**
	 * Synchronized because the MQTT callback thread adds to it while the test thread copies and
	 * clears it.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private MqttClient client;

	private static void sql(String sql, Object... binds) {
		DBUtils.executeSql(sql, Arrays.asList(binds));
	}

	@Before
	public void setUp() throws Exception {
		WebApp.start();
		// The e2e rows are deleted first so the inserts can be repeated on every run.
		sql("delete from SA_OPOrg where sPersonID like 'e2e%'");
		sql("delete from SA_Terminal where sPersonID like 'e2e%'");
		sql("insert into SA_OPOrg (sFID, sPersonID, sValidState, sOrgKindID) values ('/e2e/d1/e2eA.psm', 'e2eA', 1, 'psm'), ('/e2e/d2/e2eB.psm', 'e2eB', 1, 'psm')");
		// e2eA has a default Mobile terminal a1 and a non-default PC terminal a2; e2eB has only
		// the default Mobile terminal b1.
		sql("insert into SA_Terminal (sPersonID, sTypeID, sAccountNumber, sProtocol, sIsDefault, sValidState) values "
				+ "('e2eA', 'Mobile', 'a1', '{}', 1, 1), ('e2eA', 'PC', 'a2', '{}', 0, 1), ('e2eB', 'Mobile', 'b1', '{}', 1, 1)");
		client = new MqttClient("tcp://127.0.0.1:1883", "MessageDeliveryTest", new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage message) {
				received.add(topic + " " + new String(message.getPayload()) + " " + message.getQos());
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		client.connect();
		// Subscribing at QoS 2 means the received QoS is the one PushServer published with, and it
		// appears in the collected string.
		client.subscribe(new String[] { "/e2eA/#", "/e2eB/#", "/e2eC/#" }, new int[] { 2, 2, 2 });
	}

	@After
	public void tearDown() throws Exception {
		client.disconnect();
		client.close();
	}

	private List<String> receive(int count) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds. It then waits 500 ms more, so any
		// extra message beyond the expected count is also caught and fails the comparison.
		for (int i = 0; i < 100 && received.size() < count; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		List<String> result = new ArrayList<String>(received);
		Collections.sort(result);
		received.clear();
		return result;
	}

	@Test
	public void messageReachesDefaultTerminalsOfEachTarget() throws Exception {
		// e2eC has no terminals: gets nothing, the others still get theirs
		client.publish(PushServer.PUSH_TOPIC, "{\"targets\":[\"/e2e/\",\"e2eC\"],\"terminals\":[],\"topics\":[\"/news\",\"/mail\"],\"content\":{\"title\":\"hello\"}}".getBytes("UTF-8"), 1, false);
		// The path target /e2e/ expands to e2eA and e2eB. An empty terminals list selects only
		// default terminals, so a2 gets nothing. Each topic is appended after person, type and
		// account.
		assertEquals(Arrays.asList(
				"/e2eA/Mobile/a1/mail {\"title\":\"hello\"} 1",
				"/e2eA/Mobile/a1/news {\"title\":\"hello\"} 1",
				"/e2eB/Mobile/b1/mail {\"title\":\"hello\"} 1",
				"/e2eB/Mobile/b1/news {\"title\":\"hello\"} 1"), receive(4));
	}

	@Test
	public void messageThatIsNotJsonIsLoggedAndTheNextIsDelivered() throws Exception {
		client.publish(PushServer.PUSH_TOPIC, "not json".getBytes("UTF-8"), 2, false);
		// Waits for the log line of the rejected body, so the valid message is sent only after the
		// failure has been handled.
		WebApp.waitForLog("body: not json");
		client.publish(PushServer.PUSH_TOPIC, "{\"targets\":[\"e2eB\"],\"topics\":[\"/news\"],\"content\":\"hi\"}".getBytes("UTF-8"), 2, false);
		assertEquals(Arrays.asList("/e2eB/Mobile/b1/news hi 2"), receive(1));
	}

	@Test
	public void messageAfterALostConnectionIsDelivered() throws Exception {
		// Cleared so the wait below matches only a new subscription line, not the one logged at
		// startup.
		synchronized (WebApp.LOG) {
			WebApp.LOG.clear();
		}
		// a clean session with the same client id drops PushServer's connection and its subscription
		MqttClient other = new MqttClient("tcp://127.0.0.1:1883", PushServer.CLIENT_ID, new MemoryPersistence());
		other.connect();
		// PushServer logs this again when it reconnects and resubscribes, so the publish below
		// happens after recovery.
		WebApp.waitForLog("Subscribing to topic");
		other.close();
		client.publish(PushServer.PUSH_TOPIC, "{\"targets\":[\"e2eB\"],\"topics\":[\"/news\"],\"content\":\"again\"}".getBytes("UTF-8"), 1, false);
		assertEquals(Arrays.asList("/e2eB/Mobile/b1/news again 1"), receive(1));
	}
}
