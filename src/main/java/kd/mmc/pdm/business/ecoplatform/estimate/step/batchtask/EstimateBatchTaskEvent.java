/*
 * Adapts the batch-task event to EstimateBatchTask by running a fresh task with the current
 * request context and the event parameters.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.batchtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * 子任务并行执行事件
 */
public class EstimateBatchTaskEvent implements BatchTaskEvent {

	@Override
	public void execute(Map params) {
		EstimateBatchTask task = new EstimateBatchTask();
		task.execute(RequestContext.get(), params);
	}

}
