/*
 * Tests CallavelConfig.init against files written into a fresh temporary folder: unreadable or
 * malformed config files, server settings from server.properties, and data source lookups through
 * DBUtils. Each test writes server.properties into the same folder as callavel.xml before calling
 * init.
 */
package com.callavel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callavel.exception.CommonException;
import com.callavel.push.util.DBUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CallavelConfigTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File file = new File(home.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	/**
	 * Writes a minimal callavel.xml with the given re-connect-interval text and data source
	 * jdbc/x, and returns its path.
	 */
	private String config(String reConnectInterval) throws Exception {
		return write("callavel.xml", "<callavel><mqtt-option><re-connect-interval>" + reConnectInterval
				+ "</re-connect-interval></mqtt-option><data-source>jdbc/x</data-source></callavel>");
	}

	@Test
	public void unreadableConfigOrBadNumberGives340001() throws Exception {
		String missing = new File(home.getRoot(), "missing/callavel.xml").getPath();
		try {
			// The path lies in a folder that does not exist; the message must start with code
			// 340001 and name the path.
			CallavelConfig.init(null, missing);
			fail();
		} catch (PushException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("CALLAVEL340001: Config file " + missing + " could not be read: "));
		}
		write("server.properties", "mqtt-server=tcp://127.0.0.1:1883\n");
		// A non-numeric interval is expected to fail as a read error of the same file, with the
		// bad value in the message.
		String path = config("soon");
		try {
			CallavelConfig.init(null, path);
			fail();
		} catch (PushException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("CALLAVEL340001: Config file " + path + " could not be read: "));
			assertTrue(e.getMessage(), e.getMessage().contains("soon"));
		}
	}

	@Test
	public void unsetServerSettingGives050017() throws Exception {
		write("server.properties", "mqtt-server=tcp://127.0.0.1:1883\n");
		CallavelConfig.init(null, config("30"));
		// The interval is read in seconds and returned in milliseconds: 30 gives 30000.
		assertEquals(30000, CallavelConfig.getReConnectInterval());
		assertEquals("tcp://127.0.0.1:1883", CallavelConfig.getMqttServer());
		try {
			// server.properties has no push-server entry, so this getter throws CommonException
			// 050017 instead of returning an empty string.
			CallavelConfig.getShortUrlServer();
			fail();
		} catch (CommonException e) {
			assertEquals("CALLAVEL050017: Setting push-server is not configured", e.getMessage());
		}
	}

	@Test
	public void dataSourceUnsetOrUnknownGives340008Or340009() throws Exception {
		write("server.properties", "mqtt-server=tcp://127.0.0.1:1883\n");
		CallavelConfig.init(null, config("30"));
		try {
			// jdbc/x is named, but no such data source is bound, so getConnection reports 340009
			// with that name.
			DBUtils.getConnection();
			fail();
		} catch (PushException e) {
			assertEquals("CALLAVEL340009: Data source jdbc/x was not found", e.getMessage());
		}
		// With no data-source element, the lookup fails earlier with 340008.
		CallavelConfig.init(null, write("callavel.xml", "<callavel><mqtt-option/></callavel>"));
		try {
			DBUtils.getConnection();
			fail();
		} catch (PushException e) {
			assertEquals("CALLAVEL340008: No data source is configured", e.getMessage());
		}
	}
}
