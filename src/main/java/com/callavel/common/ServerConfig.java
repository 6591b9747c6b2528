/*
 * Holds server addresses that init loads from the properties file in the given home folder.
 * Getters look a name up, trim it, and give "" when it is unset, and also for every name until
 * init has succeeded.
 */
package com.callavel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses read from the settings file server.properties in the home folder; an unset
 * name gives "".
 */
public class ServerConfig {
	public static final String FILE_NAME = "server.properties";
	public static final String MQTT_SERVER = "mqtt-server";

	private static Properties servers = new Properties();

	public static void init(String home) throws IOException {
		Properties props = new Properties();
		InputStream is = new FileInputStream(new File(home, FILE_NAME));
		try {
			props.load(is);
		} finally {
			is.close();
		}
		// The map is replaced only after a complete load, so a failed read keeps the previous
		// settings.
		servers = props;
	}

	public static String getMqttServer() {
		return getExternalServer(MQTT_SERVER);
	}

	public static String getExternalServer(String name) {
		return servers.getProperty(name, "").trim();
	}
}
