/*
 * Turns each MQTT message on the push topic into per-recipient deliveries and hands them to the
 * configured processors. execute decodes the UTF-8 payload into a PushMessage and records its QoS
 * and retained flag. getSinglePushMessages resolves targets to persons through OrgUtils, then fans
 * out over each person's terminals and each topic. dispatch offers every resulting
 * SinglePushMessage to each processor whose isMatch accepts it, logging failures instead of
 * throwing them back to the MQTT callback.
 */
package com.callavel.push;

import com.callavel.push.processor.MessageProcessor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MessageEngine {
    private static final Logger logger = Logger.getLogger(MessageEngine.class);
    
    public static final String QOS =  "qos";
    public static final String RETAINED =  "retained";
    
    public static void execute(String topic, MqttMessage message) throws MqttPersistenceException, UnsupportedEncodingException, MqttException {
        try{
            // Messages on any other topic are ignored without a log entry.
            if(PushServer.PUSH_TOPIC.equals(topic)) {
                String bodyString = new String(message.getPayload(), "UTF8");
                PushMessage pushMessage = new PushMessage(bodyString);
                
                // One properties map is built per incoming message and copied by every
                // SinglePushMessage made from it.
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put(QOS, message.getQos());
                properties.put(RETAINED, message.isRetained());
                
                dispatch(pushMessage, properties);
            }
        }catch(Exception e) {
            // Parsing and fan-out failures land here and are logged with the topic and raw body;
            // the message is not retried.
            String bodyString = new String(message.getPayload(), "UTF8");
            logger.error("处理topic: " + topic + ", body: " + bodyString + "出错, 原因：" + e.getMessage(), e);
        }
    }

    private static void dispatch(PushMessage pushMessage, Map<String, Object> properties) {
        for(SinglePushMessage singlePushMessage : getSinglePushMessages(pushMessage, properties)) {
            // A processor failure is caught per delivery, so one failing processor or terminal
            // does not stop the rest; a delivery matched by several processors is executed by each
            // of them.
            for(MessageProcessor processor : new ArrayList<MessageProcessor>(CallavelConfig.getMessageProcessors())) {
                if(processor.isMatch(singlePushMessage)) {
                    try{
                        processor.execute(singlePushMessage);
                    }catch(Exception e) {
                        String message = "消息：" + singlePushMessage.getContent().toString() + "发送到[" + singlePushMessage.getRealTopic() + ", "+ singlePushMessage.getTerminal().getAccountNumber() + ","+ singlePushMessage.getTerminal().getProtocol() +", " + singlePushMessage.getTerminal().getType() + "失败！可能的原因：" + e.getMessage();
                        logger.error(message, e);
                    }
                }
            }
        }
    }

    private static List<SinglePushMessage> getSinglePushMessages(PushMessage pushMessage, Map<String, Object> properties) {
        List<SinglePushMessage> result = new ArrayList<SinglePushMessage>();
        // When no person matches, only a warning is logged and an empty list is returned, so
        // nothing is dispatched.
        Set<String> persons = OrgUtils.getPersons(pushMessage.getTargets());
        if(persons.isEmpty()) {
            logger.warn(pushMessage.getTargets() + "找不到匹配的消息接收者！");
        }
        for(String person : persons) {
            Set<Terminal> terminals = OrgUtils.getTerminals(person, pushMessage.getTerminals());
            if(terminals.isEmpty()) {
                logger.warn(person + "没有注册消息终端！");
            }
            // The result holds persons × terminals × topics entries, e.g. 2 persons with 3
            // terminals each and 2 topics give 12; an empty topics array yields none even when
            // terminals exist.
            for(Terminal terminal : terminals) {
                for(String topic : pushMessage.getTopics()) {
                    result.add(new SinglePushMessage(person, terminal, topic, pushMessage.getContent(), properties));
                }
            }
        }
        return result;
    }

}
