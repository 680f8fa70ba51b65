/*
 * Takes each queued message for config BOM expansion and passes it, with its acker and this
 * class's logger, to the shared batch business consumer.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist.batchtask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchBizConsumer;

public class ConfigBomExpandBatchTaskConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(ConfigBomExpandBatchTaskConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        BatchBizConsumer.onMessage(body, messageId, resend, messageAcker, logger);
    }
}
