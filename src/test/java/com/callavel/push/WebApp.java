/*
 * Shared by the integration tests. start is synchronized and runs its body once, so the first
 * caller boots Jetty and later calls only return the base URL. The appender fills LOG, which
 * waitForLog polls, and get sends requests against the base URL.
 */
package com.callavel.push;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Test helper: starts src/main/webapp once per test JVM as the container does (web.xml,
 * callavel.xml, jetty-env.xml) and waits until PushServer has subscribed; keeps the log of
 * com.callavel.*.
 */
public class WebApp {
	/**
	 * Guarded by its own monitor: the appender adds to it from logging threads, and readers
	 * synchronize on it while scanning.
	 */
	public static final List<String> LOG = new ArrayList<String>();
	private static String base = null;

	public static synchronized String start() throws Exception {
		if (base == null) {
			// Added before the server starts so the startup lines, including the subscription line
			// that start waits for, are captured.
			Logger.getLogger("com.callavel").addAppender(new AppenderSkeleton() {
				protected void append(LoggingEvent event) {
					synchronized (LOG) {
						LOG.add(event.getRenderedMessage());
					}
				}

				public void close() {
				}

				public boolean requiresLayout() {
					return false;
				}
			});
			// Port 0 lets the system pick a free port; the actual port is read back from the
			// connector after start.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
					new EnvConfiguration(), new PlusConfiguration() });
			// Parent-first loading makes classes already on the test classpath load once, so the
			// tests see the same static state as the web app.
			context.setParentLoaderPriority(true);
			// A failure during startup then throws from server.start instead of leaving an
			// unavailable context behind.
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			waitForLog("Subscribing to topic");
		}
		return base;
	}

	public static void waitForLog(String text) throws InterruptedException {
		// Checks every 100 ms for up to 300 tries, about 30 seconds, then fails with an
		// AssertionError.
		for (int i = 0; i < 300; i++) {
			synchronized (LOG) {
				for (String line : LOG) {
					if (line.contains(text)) {
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no log line with: " + text);
	}

	/** GET without following redirects; returns the status, the Location header and the body. */
	public static String[] get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		int status = con.getResponseCode();
		// Statuses of 400 and above carry their body in the error stream. Either stream may be
		// null, which the loop treats as an empty body.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream; the loop also stops on a read of 0.
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		return new String[] { String.valueOf(status), con.getHeaderField("Location"), body.toString("UTF-8") };
	}
}
