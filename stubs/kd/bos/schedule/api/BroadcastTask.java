// Stand-in for the platform's broadcast task interface (a task run once per node/shard) (the real platform is not here).
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {

    void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO)
            throws KDException;
}
