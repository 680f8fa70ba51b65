// Stand-in for the cost app's BOM cost sync (only records what it is asked to sync); the real app is not here.
package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BomSyncCostUtils {

    private static final Log log = LogFactory.getLog(BomSyncCostUtils.class);

    public static void syncCost(Long orgId, Long bomId, String source) {
        log.info("BomSyncCostUtils.syncCost: org=" + orgId + ", bom=" + bomId + ", source=" + source);
    }

    public static void syncCost(Long orgId, List<Long> bomIds, String ecnBillNo, String source) {
        log.info("BomSyncCostUtils.syncCost: org=" + orgId + ", boms=" + bomIds + ", ecn=" + ecnBillNo + ", source=" + source);
    }

    public static void syncCost(DynamicObject[] boms, String ecnBillNo) {
        List<Object> ids = new ArrayList<>();
        if (boms != null) {
            for (DynamicObject bom : boms) {
                ids.add(bom.getPkValue());
            }
        }
        log.info("BomSyncCostUtils.syncCost: boms=" + ids + ", ecn=" + ecnBillNo);
    }
}
