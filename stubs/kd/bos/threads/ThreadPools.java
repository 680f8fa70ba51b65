// Stand-in for the platform's thread pools: plain executors with named threads (the real platform is not here).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools of daemon threads named after the pool. A new thread starts with a copy of the creating
 * thread's RequestContext (see RequestContext), so tasks see the current user and org.
 */
public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String poolName) {
        return Executors.newCachedThreadPool(namedFactory(poolName));
    }

    private static ThreadFactory namedFactory(String poolName) {
        AtomicInteger counter = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, poolName + "-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
