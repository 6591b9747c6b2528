/*
 * Configures log4j and loads settings from WEB-INF files when the servlet starts, then starts the
 * push server on a daemon thread only if an MQTT server is configured. Requests are routed by path
 * info. "/r" redirects to the long URL resolved from the "t" parameter, and "/l" writes that long
 * URL as the response body. Any other path writes the push server's status text.
 */
package com.callavel.push.servlet;

import com.callavel.common.SystemUtils;
import com.callavel.push.CallavelConfig;
import com.callavel.push.PushException;
import com.callavel.push.PushServer;
import com.callavel.push.url.ShortUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class PushServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(PushServlet.class);

	public static final String REDIRECT = "/r";
	public static final String LONG_URL = "/l";
	public static final String TARGET = "t";

	/**
	 * Logging is set up before CallavelConfig.init so that config loading can already log; a failure
	 * in initLogging aborts servlet start.
	 */
	public void init() throws ServletException {
		ServletContext sc = getServletContext();
		initLogging(sc);
		// Reads the same callavel.xml path that initLogging uses to derive the home directory.
		CallavelConfig.init(sc, sc.getRealPath("/WEB-INF/callavel.xml"));
	    boolean startServer = false;
        try{
            // Any exception from reading the MQTT setting leaves startServer false, so the push
            // server is not started.
            startServer = SystemUtils.isNotEmptyString(CallavelConfig.getMqttServer());
        }catch(Exception e){}
        if (startServer) {
            // PushServer.instance() runs on its own thread so init returns without waiting for it,
            // and the daemon flag keeps that thread from holding the JVM open.
            Thread server = new Thread(new Runnable() {
              public void run() {
                PushServer.instance();
              }
            });
            server.setDaemon(true);
            server.start();
            logger.info("PushServer started");
        }else{
            logger.info("PushServer stop");
        }
	}

	private void initLogging(ServletContext sc) {
		File callavelXML = new File(sc.getRealPath("/WEB-INF/callavel.xml"));
		// The home directory is derived from the config file's location, so logs go to that home
		// plus "/logs".
		String home = SystemUtils.getHome(callavelXML);
		// CALLAVEL_LOG_HOME must be set before PropertyConfigurator.configure so the log properties
		// can refer to it.
		System.setProperty("CALLAVEL_LOG_HOME", home + "/logs");
		String prop = sc.getRealPath("/WEB-INF/callavel.log.properties");
		Properties props = new Properties();
		InputStream is = null;
		// Any failure opening or parsing the properties file is logged and rethrown as a
		// RuntimeException, which propagates out of init.
		try {
			is = new FileInputStream(prop);
			props.load(is);
			PropertyConfigurator.configure(prop);
		} catch (Exception e) {
			logger.error(e.getMessage() + "", e);
			throw new RuntimeException(e.getMessage() + "", e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
	}

	@Override
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		String result = null;
		// The path must equal "/r" exactly; for example, a request to .../r?t=abc redirects to the
		// long URL for "abc".
		if (REDIRECT.equals(path)) {
			String url = req.getParameter(TARGET);
			if (SystemUtils.isEmptyString(url)) {
				// A missing or empty "t" throws before anything is written to the response.
				throw PushException.create("CALLAVEL340006");
			}
			resp.sendRedirect(ShortUrl.getLongUrl(url));
			// Returns here because sendRedirect has already produced the response, so no body
			// follows.
			return;
		} else if (LONG_URL.equals(path)) {
			String url = req.getParameter(TARGET);
			if (SystemUtils.isEmptyString(url)) {
				throw PushException.create("CALLAVEL340006");
			}
			result = ShortUrl.getLongUrl(url);
		} else {
			// Every other path, including a null path info, returns the status.
			result = PushServer.instance().getStatus();
		}
		// The encoding is set before getWriter so that the writer encodes the result as UTF-8.
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.write(result);
		out.flush();
	}

}
