package kd.mmc.pdm.common.bom.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.mmc.pdm.common.bom.bean.Fraction;

/** The usage-fraction arithmetic and the Set.toString() parsers the change jobs rest on. */
class PlatformUtilsTest {

    private static String text(Fraction f) {
        return f.getMole().stripTrailingZeros().toPlainString() + "/" + f.getDone().stripTrailingZeros().toPlainString();
    }

    private static BigDecimal n(long v) {
        return BigDecimal.valueOf(v);
    }

    @Test
    void fractionsAddTakeAwayAndMultiply() {
        assertEquals("5/6", text(PlatformUtils.qtyAdd(n(1), n(2), n(1), n(3))));
        // old 1/2 taken from new 3/4: the change is +1/4, and the other way round -1/4
        assertEquals("2/8", text(PlatformUtils.qtySub(n(1), n(2), n(3), n(4))));
        assertEquals("-2/8", text(PlatformUtils.qtySub(n(3), n(4), n(1), n(2))));
        assertEquals("6/4", text(PlatformUtils.qtyMul(n(2), n(1), n(3), n(4))));
        assertEquals("3/2", text(PlatformUtils.getDivideComQty(n(6), n(4))));
    }

    @Test
    void setTextParsesBackToItsValues() {
        Set<Long> ids = new LinkedHashSet<>(Arrays.asList(3L, 1000001L));
        assertEquals(ids, PlatformUtils.ParseStringToLongSet(ids.toString()));
        assertEquals(Arrays.asList(3L, 1000001L), PlatformUtils.ParseStringToLongList(ids.toString()));
        Set<String> keys = new LinkedHashSet<>(Arrays.asList("a_1", "b_2"));
        assertEquals(keys, PlatformUtils.ParseStringToSet(keys.toString()));
    }
}
