// Stand-in for the platform's task sharding helper: a shard's position (the real platform is not here).
package kd.bos.schedule.api;

public class ShardingUtil {

    /** This shard's position: index 0..total-1 of total shards. */
    public static class BroadcastVO {
        /**
         * Never set: always 0.
         */
        private int index;
        private int total;

        public int getIndex() {
            return index;
        }

        public int getTotal() {
            return total;
        }
    }
}
