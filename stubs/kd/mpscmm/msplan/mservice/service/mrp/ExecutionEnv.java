// Stand-in for the planning app's calculation run environment (the real planning app is not here).
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a calculation run hands to each of its steps: the run (context) id, which is the run log's
 * id, the run's parameters (a map shared by all steps of the run, which they may add to) and the
 * run log record.
 */
public class ExecutionEnv {

    private final long ctxId;

    private final HashMap<String, String> params;

    private final DynamicObject runLog;

    public ExecutionEnv(long ctxId, HashMap<String, String> params, DynamicObject runLog) {
        this.ctxId = ctxId;
        this.params = params == null ? new HashMap<>(16) : params;
        this.runLog = runLog;
    }

    public long getCtxId() {
        return ctxId;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public DynamicObject getRunLog() {
        return runLog;
    }
}
