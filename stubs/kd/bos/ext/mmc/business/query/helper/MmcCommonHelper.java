// Stand-in for the manufacturing common helper of the platform's mmc extension; the real platform is not here.
package kd.bos.ext.mmc.business.query.helper;

public class MmcCommonHelper {

    /**
     * Whether BOM expansion results are kept per exact time instead of per day: the switch
     * "mmc.bomexpandtime" (system property, default false).
     */
    public static boolean IsBomExpandTime() {
        return Boolean.parseBoolean(System.getProperty("mmc.bomexpandtime", "false"));
    }
}
