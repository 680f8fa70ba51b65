package kd.mmc.pdm.common.bom.replace;

/**
 * Constants used when a replace plan updates BOMs.
 */
public final class BomReplaceConsts {

    /**
     * Id of the single BOM replace configuration record ("mpdm_bomrepconfig"), which says which
     * fields (material, version, auxiliary property, ...) identify a BOM row for a replace plan.
     * Seed data must create that record with this id.
     */
    public static final Long BOMREPCONFIGID = Long.valueOf(1L);

    /**
     * Fields of a quantity entry ("qtyentry" rows: usage by batch range) that are copied from a
     * replace plan's row to the BOM entry's quantity rows; a field is copied only where both rows
     * have it.
     */
    public static final String[] QTYENTRYBOMFIELDS = {"qtyentrybatchstartqty", "qtyentrybatchendqty",
        "qtyentryqtynumerator", "qtyentryqtydenominator", "qtyentryfixscrap", "qtyentryscraprate",
        "qtyentryisstepfix"};

    /**
     * Holds constants only and is never instantiated.
     */
    private BomReplaceConsts() {
    }
}
