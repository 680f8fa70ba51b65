// Stand-in for the platform's message acknowledgement callback (the real platform is not here).
package kd.bos.mq;

public interface MessageAcker {

    /** The message was handled. */
    void ack(String messageId);

    /** The message failed and should be delivered again. */
    void deny(String messageId);

    /** The message is dropped without being handled. */
    void discard(String messageId);
}
