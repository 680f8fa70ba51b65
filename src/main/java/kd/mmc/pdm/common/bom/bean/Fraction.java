package kd.mmc.pdm.common.bom.bean;

import java.math.BigDecimal;

/**
 * A quantity kept as numerator ("mole") over denominator ("done"), so that BOM usage can be
 * added and multiplied without rounding until the final division. A missing numerator counts as
 * 0 and a missing denominator as 1.
 */
public class Fraction {

    private final BigDecimal mole;

    private final BigDecimal done;

    /**
     * Nulls are replaced here, so getMole and getDone never return null; a zero denominator is
     * kept as given.
     */
    public Fraction(BigDecimal mole, BigDecimal done) {
        this.mole = mole == null ? BigDecimal.ZERO : mole;
        this.done = done == null ? BigDecimal.ONE : done;
    }

    /** The numerator. */
    public BigDecimal getMole() {
        return mole;
    }

    /** The denominator. */
    public BigDecimal getDone() {
        return done;
    }

    @Override
    public String toString() {
        return mole.toPlainString() + "/" + done.toPlainString();
    }
}
