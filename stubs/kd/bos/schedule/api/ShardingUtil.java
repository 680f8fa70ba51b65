// Stand-in for the platform's task sharding helper: shard position, and running a broadcast task over its shards in process (the real platform is not here).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ShardingUtil {

    /** This shard's position: index 0..total-1 of total shards. */
    public static class BroadcastVO {
        private final int index;
        private final int total;

        public BroadcastVO(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * Runs the task once per shard, in order, on the calling thread, as the scheduler would on
     * total nodes; each shard gets its own copy of params.
     */
    public static void broadcast(BroadcastTask task, RequestContext ctx, Map<String, Object> params, int total) {
        for (int i = 0; i < total; i++) {
            task.execute(ctx, new HashMap<>(params), new BroadcastVO(i, total));
        }
    }
}
