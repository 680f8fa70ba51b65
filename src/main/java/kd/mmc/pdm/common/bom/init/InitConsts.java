package kd.mmc.pdm.common.bom.init;

/**
 * Constants of the module's initial data.
 */
public final class InitConsts {

    /**
     * The root organization under which the shipped init scripts create their rows. When the
     * current root organization differs, the init code moves those rows to it afterwards. The
     * example seeds use org 100 as their root organization, so that is the value here.
     */
    public static final Long DEFROOTORGID = Long.valueOf(100L);

    /**
     * Holds constants only and is never instantiated.
     */
    private InitConsts() {
    }
}
