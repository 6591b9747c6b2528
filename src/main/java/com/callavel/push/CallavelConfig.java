/*
 * Loads the push service's settings from one XML file into static fields that the MQTT client,
 * message dispatch and caches read afterwards. init must run first: until it does, the MQTT
 * options keep their built-in defaults, the cache paths and data source stay null, and the
 * processor list is empty. During init it passes the config file's home to ServerConfig and parses
 * the mqtt-option element. It also creates receive and send cache directories beside the file,
 * instantiates each configured MessageProcessor and reads the data-source name. The broker address
 * lookups go through ServerConfig and throw rather than return an empty value.
 */
package com.callavel.push;

import com.callavel.common.ServerConfig;
import com.callavel.common.SystemUtils;
import com.callavel.exception.CommonException;
import com.callavel.push.processor.MessageProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CallavelConfig {
    private static String mqttServerUsername =  "mqtt-user";
    private static String mqttServerPassword =  "<MQTT_PASSWORD>";
    /**
     * Held in milliseconds; the default 1000 * 60 * 5 is 300000, five minutes, and init replaces
     * it with a value configured in seconds.
     */
    private static long reConnectInterval =  1000 * 60 * 5;
    private static boolean cleanSession =  false;
    /**
     * connectionTimeout and keepAliveInterval are handed unchanged to Paho's MqttConnectOptions by
     * PushServer, so both are in seconds.
     */
    private static int connectionTimeout =  10;
    private static int keepAliveInterval =  20;
    /**
     * These three are set only by init; receiveCache also backs the MQTT client's file persistence
     * in PushServer.
     */
    private static String receiveCache = null;
    private static String sendCache = null;
    private static String dataSource = null;

    /**
     * Synchronized because processors are added during init while dispatch may iterate it;
     * dispatch iterates a copy, taken under the list's lock.
     */
    private static List<MessageProcessor> messageProcessors =  Collections.synchronizedList(new ArrayList<MessageProcessor>());

    public static final String MQTT_OPTION =  "mqtt-option";
    public static final String RECONNECT_INTERVAL =  "re-connect-interval";
    public static final String CLEAN_SESSION =  "clean-session";
    public static final String CONNECTION_TIMEOUT =  "connection-timeout";
    public static final String KEEP_ALIVE_INTERVAL =  "keep-alive-interval";
    public static final String MESSAGE_PROCESSOR =  "message-processor";
    public static final String CLASS =  "class";
    public static final String DATA_SOURCE = "data-source";

    /**
     * Any failure, including a bad number or an unloadable processor class, is rethrown as
     * PushException CALLAVEL340001 with the path; values set before the failure stay set.
     */
    public static void init(ServletContext servletContext, String configPath) {
        SAXReader reader = new SAXReader();
        try {
            // no external entities in the config file
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            File file = new File(configPath);
            // ServerConfig is initialised from the config file's home before the XML is parsed, so
            // a failure there is also reported as CALLAVEL340001.
            ServerConfig.init(SystemUtils.getHome(file));
            Document config = reader.read(file);
            // root.element returns null for a missing mqtt-option, and the reads below then throw,
            // so that element is in effect required.
            Element root = config.getRootElement();
            // options
            Element mqttOption = root.element(MQTT_OPTION);
            // reConnectInterval
            String reConnectInterval_str = mqttOption.elementTextTrim(RECONNECT_INTERVAL);
            if (SystemUtils.isNotEmptyString(reConnectInterval_str)) {
                // The configured number is seconds, e.g. "30" becomes 30000 ms; text that is not a
                // number throws NumberFormatException and aborts init.
                reConnectInterval = Long.parseLong(reConnectInterval_str) * 1000;
            }
            // cleansession
            if ("true".equals(mqttOption.attributeValue(CLEAN_SESSION))) {
                // clean-session is an attribute of mqtt-option, not a child element; only the
                // exact string "true" turns it on, and nothing here turns it off again.
                cleanSession = true;
            }
            // connecitonTimeout
            String connectionTimeout_str = mqttOption.elementTextTrim(CONNECTION_TIMEOUT);
            if (SystemUtils.isNotEmptyString(connectionTimeout_str)) {
                connectionTimeout = Integer.parseInt(connectionTimeout_str);
            }
            // keepAliveInterval
            String keepAliveInterval_str = mqttOption.elementTextTrim(KEEP_ALIVE_INTERVAL);
            if (SystemUtils.isNotEmptyString(keepAliveInterval_str)) {
                keepAliveInterval = Integer.parseInt(keepAliveInterval_str);
            }
            // cache path：receive
            receiveCache = file.getParentFile().getAbsolutePath() + "/data/receive";
            // Both caches sit under data/ next to the config file, e.g. /opt/push/config.xml gives
            // /opt/push/data/receive; mkdirs also creates missing parent directories.
            File cacheFile = new File(receiveCache);
            if (!cacheFile.exists() || !cacheFile.isDirectory()) {
                cacheFile.mkdirs();
            }

            // cache path：send
            sendCache = file.getParentFile().getAbsolutePath() + "/data/send";
            cacheFile = new File(sendCache);
            if (!cacheFile.exists() || !cacheFile.isDirectory()) {
                cacheFile.mkdirs();
            }

            // message processor
            Element processorConfig = root.element(MESSAGE_PROCESSOR);
            // The message-processor element is optional; without it no processor is registered and
            // every dispatched message is dropped unprocessed.
            if (processorConfig != null) {
                for (@SuppressWarnings("unchecked")
                Iterator<Element> it = processorConfig.elements(CLASS).iterator(); it.hasNext();) {
                    Element classElement = it.next();
                    String className = classElement.getTextTrim();
                    // Each class element holds a MessageProcessor class name, loaded through this
                    // class's loader and built with its no-argument constructor; a wrong name or
                    // type aborts init.
                    MessageProcessor processor = (MessageProcessor) CallavelConfig.class.getClassLoader().loadClass(className).newInstance();
                    for (@SuppressWarnings("unchecked")
                    Iterator<Attribute> ait = classElement.attributes().iterator(); ait.hasNext();) {
                        Attribute attribute = ait.next();
                        processor.setProperty(attribute.getName(), attribute.getValue(), servletContext);
                    }
                    // Processors are appended in file order, which is the order dispatch tries
                    // them; a second init call appends another set because the list is never
                    // cleared.
                    messageProcessors.add(processor);
                }
            }
            // data-source
            dataSource = root.elementTextTrim(DATA_SOURCE);

        } catch (Exception e) {
            throw PushException.create(e, "CALLAVEL340001", configPath, e.getMessage());
        }
    }

    /**
     * Null before init or when the config has no data-source element.
     */
    public static String getDataSource() {
        return dataSource;
    }

    public static String getMqttServerUsername() {
        return mqttServerUsername;
    }


    public static String getMqttServerPassword() {
        return mqttServerPassword;
    }

    /**
     * Throws CALLAVEL050017 instead of returning an empty or null push-server address.
     */
    public static String getShortUrlServer() {
        String result = ServerConfig.getExternalServer("push-server");
        if(SystemUtils.isEmptyString(result)) {
            throw CommonException.create("CALLAVEL050017", new Object[]{"push-server"});
        }else {
            return result;
        }
    }

    /**
     * Throws CALLAVEL050017 when no mqtt-server is configured.
     */
    public static String getMqttServer() {
        String result = ServerConfig.getMqttServer();
        if(SystemUtils.isEmptyString(result)) {
            throw CommonException.create("CALLAVEL050017", new Object[]{"mqtt-server"});
        }else {
            return result;
        }
    }

    public static long getReConnectInterval() {
        return reConnectInterval;
    }


    public static boolean isCleanSession() {
        return cleanSession;
    }


    public static int getConnectionTimeout() {
        return connectionTimeout;
    }


    public static int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public static String getReceiveCache() {
        return receiveCache;
    }

    public static String getSendCache() {
        return sendCache;
    }

    /**
     * Returns the shared live list rather than a copy, so anything added through it is seen by
     * later dispatches.
     */
    public static List<MessageProcessor> getMessageProcessors() {
        return messageProcessors;
    }

}
