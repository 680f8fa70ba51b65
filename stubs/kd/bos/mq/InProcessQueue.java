// Stand-in for the platform's message queue service: messages are delivered in process, in order, to the consumer registered for the queue (the real platform is not here).
package kd.bos.mq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in internal (not a platform API): what the start or another stand-in uses to hand a
 * message to a consumer. deliver hands it over at once, on the calling thread. A denied message is
 * delivered again with resend = true, up to MAX_DELIVERIES times; the outcome of each message is
 * returned.
 */
public class InProcessQueue {

    public static final int MAX_DELIVERIES = 3;

    /** What happened to one message. */
    public static final class Delivery {
        private final String messageId;
        private String status = "unacked";
        private int attempts;

        Delivery(String messageId) {
            this.messageId = messageId;
        }

        /** "ack", "deny", "discard" or "unacked" (the consumer said nothing). */
        public String getStatus() {
            return status;
        }
    }

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();

    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
    }

    public static void unregister(String queue) {
        CONSUMERS.remove(queue);
    }

    public static MessageConsumer getConsumer(String queue) {
        return CONSUMERS.get(queue);
    }

    /** Calls consumer.onMessage the way the platform does; a denied message comes again with resend = true. */
    public static Delivery deliver(MessageConsumer consumer, Object body) {
        Delivery d = new Delivery(UUID.randomUUID().toString());
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                d.status = "ack";
            }

            @Override
            public void deny(String messageId) {
                d.status = "deny";
            }

            @Override
            public void discard(String messageId) {
                d.status = "discard";
            }
        };
        do {
            d.status = "unacked";
            consumer.onMessage(body, d.messageId, d.attempts > 0, acker);
            d.attempts++;
        } while ("deny".equals(d.status) && d.attempts < MAX_DELIVERIES);
        return d;
    }
}
