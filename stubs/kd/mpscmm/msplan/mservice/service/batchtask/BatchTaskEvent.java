// Stand-in for the planning app's batch task event contract (the real planning app is not here).
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

/**
 * One event of a batch task: called with the parameter map that was added to the task.
 */
@SuppressWarnings("rawtypes")
public interface BatchTaskEvent {

    void execute(Map params);
}
