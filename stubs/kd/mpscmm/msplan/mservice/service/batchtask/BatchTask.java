// Stand-in for the planning app's distributed batch task (the real planning app is not here).
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.InProcessQueue;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchBizConsumer;

/**
 * Collects events and, on startTask, delivers them in process, one after another in the order
 * they were added, to the registered event class: through the consumer registered for the task's
 * queue in kd.bos.mq.InProcessQueue when there is one, else directly (BatchBizConsumer.deliver).
 * The first failing event stops the task and startTask throws.
 */
public class BatchTask {

    private static final Log log = LogFactory.getLog(BatchTask.class);

    private static final AtomicLong SEQ = new AtomicLong();

    private final String name;

    private final String calcId;

    private String queueName;

    private Class<?> bizClass;

    private long timeOut;

    private boolean terminated;

    private final List<Map<String, Object>> events = new ArrayList<>();

    private BatchTask(String name) {
        this.name = name;
        this.calcId = name + "-" + SEQ.incrementAndGet();
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public String getCalcId() {
        return calcId;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void registBizClass(Class<?> bizClass) {
        this.bizClass = bizClass;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void addEvent(Map<String, Object> params) {
        events.add(params);
    }

    public void startTask() {
        if (terminated) {
            throw new IllegalStateException("Batch task " + calcId + " is terminated.");
        }
        if (bizClass == null) {
            throw new IllegalStateException("Batch task " + calcId + " has no registered event class.");
        }
        log.info("BatchTask " + calcId + " (" + name + ", queue " + queueName + ", timeout " + timeOut
                + "): delivering " + events.size() + " event(s) to " + bizClass.getName());
        // A consumer registered for the task's queue gets the messages as the queue would hand
        // them over; otherwise each event goes straight to the registered event class.
        MessageConsumer consumer = queueName == null ? null : InProcessQueue.getConsumer(queueName);
        int index = 0;
        for (Map<String, Object> params : events) {
            index++;
            Map<String, Object> message = BatchBizConsumer.buildMessage(calcId, bizClass.getName(), params);
            if (consumer != null) {
                InProcessQueue.Delivery delivery = InProcessQueue.deliver(consumer, message);
                if (!"ack".equals(delivery.getStatus())) {
                    throw new IllegalStateException("Batch task " + calcId + ": event " + index + " ended with status "
                            + delivery.getStatus() + ".");
                }
            } else {
                BatchBizConsumer.deliver(message, calcId + "-" + index, log);
            }
        }
    }

    public void terminate() {
        terminated = true;
        events.clear();
    }
}
