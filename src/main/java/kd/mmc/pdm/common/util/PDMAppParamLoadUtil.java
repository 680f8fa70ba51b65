package kd.mmc.pdm.common.util;

/**
 * Per-organization application parameters of the module.
 */
public final class PDMAppParamLoadUtil {

    private PDMAppParamLoadUtil() {
    }

    /**
     * Whether BOM changes of the organization are synchronised to the cost BOM: the module
     * parameter "ECN_SyncCostBom.&lt;orgId&gt;" when set, else "ECN_SyncCostBom".
     */
    public static boolean isSyncCostBom(Long orgId) {
        if (orgId != null) {
            String orgKey = "ECN_SyncCostBom." + orgId;
            // A set organization key wins even when it reads as off. Only an empty or unset one
            // falls back to the global key.
            if (!PdmParamSetHelper.getStringParamValue(orgKey).isEmpty()) {
                return PdmParamSetHelper.getBooleanParamValue(orgKey);
            }
        }
        return PdmParamSetHelper.getBooleanParamValue("ECN_SyncCostBom");
    }
}
