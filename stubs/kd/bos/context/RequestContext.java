// Stand-in for the platform's request context: the current user and org of the running thread (the real platform is not here).
package kd.bos.context;

/**
 * Holds the current user and org. Each thread has its own context; a thread started from another
 * (e.g. by ThreadPools) starts with a copy of its parent's. The start sets them with
 * {@code RequestContext.get().setCurrUserId(long)} and {@code setOrgId(long)}.
 */
public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private long currUserId;
    private long orgId;

    /** The context of this thread, made empty (user 0, org 0) if there is none yet. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
