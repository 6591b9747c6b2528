/*
 * Requests the root page, which starts the web app if needed, and expects status 200, a connected
 * status and PushServer's client id.
 */
package com.callavel.push;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushServletTest {

	@Test
	public void startsAndShowsPushServerConnected() throws Exception {
		String[] response = WebApp.get("/");
		assertTrue(response[0], response[0].equals("200"));
		assertTrue(response[2], response[2].contains("status: connected"));
		assertTrue(response[2], response[2].contains("client id: " + PushServer.CLIENT_ID));
	}
}
