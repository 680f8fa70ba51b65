// Stand-in for the platform's unit conversion: converts a quantity between measure units from seeded conversion data (the real platform is not here).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;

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
        for (DynamicObject conv : MemStore.raw("bd_measureunitconv")) {
            long from = Values.toLong(conv.get("srcmuid"));
            long to = Values.toLong(conv.get("desmuid"));
            BigDecimal num = Values.toBigDecimalOrNull(conv.get("numerator"));
            BigDecimal den = Values.toBigDecimalOrNull(conv.get("denominator"));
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
        for (DynamicObject mu : MemStore.raw("bd_multimeasureunit")) {
            if (Values.toLong(mu.get("materialid")) != materialId || Values.toLong(mu.get("measureunitid")) != unitId) {
                continue;
            }
            Object type = mu.get("converttype");
            if (type != null && !"1".equals(Values.text(type))) {
                continue;
            }
            BigDecimal num = Values.toBigDecimalOrNull(mu.get("numerator"));
            BigDecimal den = Values.toBigDecimalOrNull(mu.get("denominator"));
            if (num != null && den != null && den.signum() != 0) {
                return num.divide(den, SCALE, RoundingMode.HALF_UP);
            }
        }
        DynamicObject mat = MemStore.find("bd_material", materialId);
        return mat != null && Values.toLong(mat.get("baseunit")) == unitId ? BigDecimal.ONE : null;
    }

    private static BigDecimal strip(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
