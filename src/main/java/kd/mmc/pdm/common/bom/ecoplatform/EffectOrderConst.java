package kd.mmc.pdm.common.bom.ecoplatform;

/**
 * Bill type ids used by the ECO effect order bill ("pdm_ecoeffectorderbill"): its own bill type
 * and the bill type of the order each row points at. They are ids of bill type records
 * ("bos_billtype") and are compared with the ids stored on the bills, so seed data that creates
 * these bill types must use exactly these ids:
 * <ul>
 * <li>1001 - production order component list (pom_mftstock), order type "A"</li>
 * <li>1002 - outsourcing order component list (om_mftstock), order type "B"</li>
 * <li>1003 - production order process plan (sfc_manftech), route changes</li>
 * <li>1004 - the ECO effect order bill itself</li>
 * </ul>
 */
public final class EffectOrderConst {

    /** Bill type of a production order component list (pom_mftstock). */
    public static final Long BILLTYPEID_POMMFTSTOCK = Long.valueOf(1001L);

    /** Bill type of an outsourcing order component list (om_mftstock). */
    public static final Long BILLTYPEID_OMMFTSTOCK = Long.valueOf(1002L);

    /** Bill type of a production order process plan (sfc_manftech). */
    public static final Long BILLTYPEID_SFCMANFTECH = Long.valueOf(1003L);

    /** Bill type of the ECO effect order bill (pdm_ecoeffectorderbill). */
    public static final Long BILLTYPEID_ECOEFFECTORDERBILL = Long.valueOf(1004L);

    /**
     * Constants only, never instantiated. The ids are Long objects outside the range Long.valueOf
     * always caches, so compare them with equals or longValue, never with ==.
     */
    private EffectOrderConst() {
    }
}
