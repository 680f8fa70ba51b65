/*
 * Runs the batch BOM search as a scheduled broadcast task. The broadcast entry point writes this
 * node's shard index and the shard total into the parameter map. It then calls the plain execute,
 * which hands the map to the shared BomBatchSearchImpl instance.
 */
package kd.mmc.pdm.business.mftbom.bomsearch.batch.batchtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;

public class BomBatchSearchTask extends AbstractTask implements BroadcastTask {
	protected static final Log log = LogFactory.getLog(BomBatchSearchTask.class);
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO)
			throws KDException {
		int index = broadcastVO.getIndex();
        int total = broadcastVO.getTotal();
        
        // A reported total of zero or less is raised to 1, so the search always receives a
        // positive shard count.
        total = Math.max(total, 1);
        
		params.put("total", total);
		params.put("index", index);
		
		execute(requestContext, params);
	}

	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		BomBatchSearchImpl.getInstance().exec(paramMap);
	}

}
