/*
 * Tests the short URL endpoints over HTTP. /r answers a redirect to the long URL and /l answers
 * the URL as the body. A missing or unknown key gives status 500 with the error code.
 */
package com.callavel.push.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavel.push.WebApp;
import com.callavel.push.util.DBUtils;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShortUrlTest {
	private static final String LONG_URL = "http://example.org/a/page?id=7&x=y";

	@BeforeClass
	public static void setUp() throws Exception {
		WebApp.start();
		// The fixed key test1 is deleted before it is inserted, so the setup can be repeated on
		// every run.
		DBUtils.executeSql("delete from SA_ShortUrl where sID=?", Arrays.<Object>asList("test1"));
		DBUtils.executeSql("insert into SA_ShortUrl (sID, sURL) values (?, ?)", Arrays.<Object>asList("test1", LONG_URL));
	}

	@Test
	public void redirectsAndAnswersTheLongUrl() throws Exception {
		String[] redirect = WebApp.get("/r?t=test1");
		assertEquals("302", redirect[0]);
		assertEquals(LONG_URL, redirect[1]);
		assertEquals(LONG_URL, WebApp.get("/l?t=test1")[2]);
	}

	@Test
	public void missingOrUnknownKeyAnswersAnError() throws Exception {
		// Both an absent t and an empty t count as missing and report 340006, with no Location
		// header.
		for (String path : new String[] { "/r", "/l?t=" }) {
			String[] response = WebApp.get(path);
			assertEquals("500", response[0]);
			assertNull(response[1]);
			assertTrue(response[2], response[2].contains("CALLAVEL340006"));
		}
		for (String path : new String[] { "/r?t=unknown", "/l?t=unknown" }) {
			String[] response = WebApp.get(path);
			assertEquals("500", response[0]);
			assertNull(response[1]);
			assertTrue(response[2], response[2].contains("CALLAVEL340007: Short URL unknown was not found"));
		}
	}
}
