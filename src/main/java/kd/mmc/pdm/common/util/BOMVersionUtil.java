package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Version rules of BOMs and routes created by engineering changes.
 */
public final class BOMVersionUtil {

    private BOMVersionUtil() {
    }

    /**
     * Whether the product row of an ECN must name a new version when it creates the first BOM or
     * route of a product (version control "D").
     * <ul>
     * <li>BOM: when the row's BOM type ("bomtype") is kept by version ("isversion").</li>
     * <li>Route: when the module parameter "ECN_RouteNeedVersion" is on.</li>
     * </ul>
     * A row without a BOM type needs no version.
     */
    public static boolean isNeedVersion(boolean isBom, DynamicObject ecnBill, DynamicObject pentry) {
        // A missing row needs no version, for a BOM as well as a route.
        if (pentry == null) {
            return false;
        }
        // For a route only the parameter decides. ecnBill and the row's values are not read.
        if (!isBom) {
            return PdmParamSetHelper.getBooleanParamValue("ECN_RouteNeedVersion");
        }
        DynamicObject bomType = pentry.getDynamicObject("bomtype");
        // A missing BOM type, or one not kept by version, needs no version.
        return bomType != null && bomType.getBoolean("isversion");
    }
}
