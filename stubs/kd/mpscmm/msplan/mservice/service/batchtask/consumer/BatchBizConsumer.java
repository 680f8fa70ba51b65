// Stand-in for the planning app's batch task queue consumer (the real planning app is not here).
package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.mq.MessageAcker;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * Handles one batch task message. The message body is a map (or its JSON text) with
 * "bizclass" (the BatchTaskEvent class name), "params" (the event's parameter map) and "calcid";
 * the named class is created and its execute(params) is called in this thread.
 */
public class BatchBizConsumer {

    public static final String KEY_BIZCLASS = "bizclass";

    public static final String KEY_PARAMS = "params";

    public static final String KEY_CALCID = "calcid";

    /**
     * Runs the message's event; acknowledges it when the event ends normally. A failing event is
     * logged and denied (delivered again) the first time, discarded when it was already a resend.
     */
    public static void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker, Log logger) {
        try {
            deliver(body, messageId, logger);
        } catch (RuntimeException e) {
            if (logger != null) {
                logger.error("BatchBizConsumer: message " + messageId + " failed: " + e.getMessage(), e);
            }
            if (messageAcker != null) {
                if (resend) {
                    messageAcker.discard(messageId);
                } else {
                    messageAcker.deny(messageId);
                }
            }
            return;
        }
        if (messageAcker != null) {
            messageAcker.ack(messageId);
        }
    }

    public static Map<String, Object> buildMessage(String calcId, String bizClass, Map<String, Object> params) {
        Map<String, Object> message = new HashMap<>(4);
        message.put(KEY_CALCID, calcId);
        message.put(KEY_BIZCLASS, bizClass);
        message.put(KEY_PARAMS, params);
        return message;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(Object body, String messageId, Log logger) {
        Map<String, Object> message;
        if (body instanceof Map) {
            message = (Map<String, Object>) body;
        } else if (body instanceof String) {
            message = JSON.parseObject((String) body);
        } else {
            throw new IllegalArgumentException("Unsupported batch task message body: " + body);
        }
        Object bizClass = message.get(KEY_BIZCLASS);
        if (bizClass == null) {
            throw new IllegalArgumentException("Batch task message " + messageId + " names no event class.");
        }
        Object params = message.get(KEY_PARAMS);
        Map paramMap = params instanceof Map ? (Map) params : new HashMap<>(16);
        BatchTaskEvent event;
        try {
            event = (BatchTaskEvent) Class.forName(bizClass.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create batch task event class " + bizClass, e);
        }
        if (logger != null) {
            logger.info("BatchBizConsumer: message " + messageId + " -> " + bizClass);
        }
        event.execute(paramMap);
    }
}
