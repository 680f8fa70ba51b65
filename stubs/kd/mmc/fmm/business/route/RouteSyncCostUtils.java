// Stand-in for the cost app's route cost sync (only records what it is asked to sync); the real app is not here.
package kd.mmc.fmm.business.route;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RouteSyncCostUtils {

    private static final Log log = LogFactory.getLog(RouteSyncCostUtils.class);

    public static void syncCost(DynamicObject[] routes, String ecnBillNo) {
        List<Object> ids = new ArrayList<>();
        if (routes != null) {
            for (DynamicObject route : routes) {
                ids.add(route.getPkValue());
            }
        }
        log.info("RouteSyncCostUtils.syncCost: routes=" + ids + ", ecn=" + ecnBillNo);
    }
}
