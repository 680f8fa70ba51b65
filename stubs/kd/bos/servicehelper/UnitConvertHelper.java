// Stand-in for the platform's unit conversion: converts a quantity between measure units from seeded conversion data (the real platform is not here).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.DataValues;

/**
 * Conversion data, in the order tried:
 * 1. the material's units, "bd_multimeasureunit" {materialid, measureunitid, numerator, denominator,
 *    converttype "1"}: one measureunitid = numerator/denominator of the material's base unit
 *    ("baseunit" of "bd_material", whose own rate is 1);
 * 2. common conversions, "bd_measureunitconv" {srcmuid, desmuid, numerator, denominator}: one srcmuid
 *    = numerator/denominator desmuid (used in both directions).
 */
public class UnitConvertHelper {

    private static final int SCALE = 10;

    /**
     * qty (in srcUnitId) in destUnitId. The same unit (or a missing one) gives qty; with no
     * conversion found the reason is appended to errMsg and null is returned.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnitId, Long destUnitId, Long materialId,
            StringBuilder errMsg) {
        if (qty == null) {
            return null;
        }
        long src = srcUnitId == null ? 0L : srcUnitId;
        long dest = destUnitId == null ? 0L : destUnitId;
        if (src == 0 || dest == 0 || src == dest) {
            return qty;
        }
        long material = materialId == null ? 0L : materialId;
        if (material != 0) {
            BigDecimal srcRate = materialRate(material, src);
            BigDecimal destRate = materialRate(material, dest);
            if (srcRate != null && destRate != null && destRate.signum() != 0) {
                return strip(qty.multiply(srcRate).divide(destRate, SCALE, RoundingMode.HALF_UP));
            }
        }
        for (DynamicObject conv : DataValues.records("bd_measureunitconv")) {
            long from = DataValues.longId(conv.get("srcmuid"));
            long to = DataValues.longId(conv.get("desmuid"));
            BigDecimal num = DataValues.decimal(conv.get("numerator"));
            BigDecimal den = DataValues.decimal(conv.get("denominator"));
            if (num == null || den == null || num.signum() == 0 || den.signum() == 0) {
                continue;
            }
            if (from == src && to == dest) {
                return strip(qty.multiply(num).divide(den, SCALE, RoundingMode.HALF_UP));
            }
            if (from == dest && to == src) {
                return strip(qty.multiply(den).divide(num, SCALE, RoundingMode.HALF_UP));
            }
        }
        if (errMsg != null) {
            errMsg.append(String.format("No conversion from unit %s to unit %s for material %s.", src, dest, material));
        }
        return null;
    }

    /** How many base units one unit is for the material, null when unknown. */
    private static BigDecimal materialRate(long materialId, long unitId) {
        for (DynamicObject mu : DataValues.records("bd_multimeasureunit")) {
            if (DataValues.longId(mu.get("materialid")) != materialId || DataValues.longId(mu.get("measureunitid")) != unitId) {
                continue;
            }
            Object type = mu.get("converttype");
            if (type != null && !"1".equals(DataValues.text(type))) {
                continue;
            }
            BigDecimal num = DataValues.decimal(mu.get("numerator"));
            BigDecimal den = DataValues.decimal(mu.get("denominator"));
            if (num != null && den != null && den.signum() != 0) {
                return num.divide(den, SCALE, RoundingMode.HALF_UP);
            }
        }
        for (DynamicObject mat : DataValues.records("bd_material")) {
            if (DataValues.longId(mat.getPkValue()) == materialId && DataValues.longId(mat.get("baseunit")) == unitId) {
                return BigDecimal.ONE;
            }
        }
        return null;
    }

    private static BigDecimal strip(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
