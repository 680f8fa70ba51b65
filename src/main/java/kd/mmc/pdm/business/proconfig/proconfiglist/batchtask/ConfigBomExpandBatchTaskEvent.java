/*
 * Runs config BOM expansion when this event executes, building a new task on each call and passing
 * it the current request context and params.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist.batchtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class ConfigBomExpandBatchTaskEvent implements BatchTaskEvent {


    @Override
    public void execute(Map params) {
        ConfigBomExpandTask task = new ConfigBomExpandTask();
        task.execute(RequestContext.get(), params);
    }
}
