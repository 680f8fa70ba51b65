/*
 * Lets a batch-task event run the BOM search by creating a new task and passing it the current
 * request context and the event parameters.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class BomBatchSearchTaskEvent implements BatchTaskEvent {

	public void execute(Map params) {
		BomBatchSearchTask task = new BomBatchSearchTask();
		task.execute(RequestContext.get(), params);
	}

}
