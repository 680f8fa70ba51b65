/*
 * Evaluates single formulas with ConfigRuleExpr against feature values and checks the operators
 * J1's rule formulas use: precedence, numeric comparison, list matching, in and like, and/or with
 * brackets, assignment with if, missing values and CRLF line endings. The eval helper builds a
 * fresh ExprContext for each call, so no state carries over between calls. Type "1" returns a
 * Boolean. Type "2" returns a BigDecimal for arithmetic and a Boolean for in and like. Type "3"
 * returns a map of assigned fields.
 */
package kd.mmc.pdm.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The operator and precedence rules that rule formulas (J1) rest on, through ConfigRuleExpr. */
class FormulaOperatorTest {

    /**
     * keyAndValues alternates a String feature name with an Object[] of its values. It needs an
     * even length, because the loop reads i + 1.
     */
    private static Object eval(String formula, String type, Object... keyAndValues) throws ParseException {
        Map<String, List<Object>> params = new HashMap<>();
        for (int i = 0; i < keyAndValues.length; i += 2) {
            // Each value array is copied into a resizable ArrayList rather than left as a
            // fixed-size Arrays.asList view.
            params.put((String) keyAndValues[i], new ArrayList<>(Arrays.asList((Object[]) keyAndValues[i + 1])));
        }
        ExprContext ctx = new ExprContext();
        // The whole name-to-values map goes in under the single predefined name "params".
        ctx.addPreDefinedParam("params", params);
        return new ConfigRuleExpr(formula, type).execute(ctx);
    }

    /**
     * vals returns its arguments as one Object[]. That lets a value list travel as a single
     * element of eval's varargs instead of spreading into them.
     */
    private static Object[] vals(Object... v) {
        return v;
    }

    @Test
    void arithmeticBindsMultiplicationFirstRunsLeftToRightAndOnEitherSideOfAComparison() throws ParseException {
        // The checks use compareTo rather than equals, because BigDecimal.equals also compares
        // scale.
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) eval("1+2*3", "2")));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) eval("2*3+1", "2")));
        // Both multiplications bind before the addition: 1 + (2*3*4) = 25.
        assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) eval("1+2*3*4", "2")));
        // Subtraction runs left to right: (10-2)-3 = 5, not 10-(2-3) = 11.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) eval("10-2-3", "2")));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) eval("(1+2)*3", "2")));
        // Division is not integer division: 10/4 gives 2.5.
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) eval("10/4", "2")));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) eval("7%3", "2")));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) eval("2 * LEN", "2", "LEN", vals(new BigDecimal("1.5")))));
        Object[] len = vals(new BigDecimal("10"));
        assertEquals(true, eval("LEN + 1 = 11", "1", "LEN", len));
        assertEquals(false, eval("LEN * 2 > 25", "1", "LEN", len));
        // Arithmetic on the right of a comparison: 1 + 10*2 = 21 > 15.
        assertEquals(true, eval("15 < 1 + LEN * 2", "1", "LEN", len));
        // Both sides come to 11.
        assertEquals(true, eval("LEN + 1 = LEN * 2 - 9", "1", "LEN", len));
        assertEquals(true, eval("LEN*2 > 15 and 2*LEN < 30", "1", "LEN", len));
        // Both sides are false: 20 > 25 fails, and 1 + 10 = 11 is not 12.
        assertEquals(false, eval("LEN*2 > 25 or 1 + LEN = 12", "1", "LEN", len));
        // The if condition 10 + 1 = 11 holds, so QTY = 1 + 20 = 21 is kept.
        assertEquals("{QTY=21}", eval("$SELF.QTY = 1 + LEN * 2 if LEN + 1 = 11", "3", "LEN", len).toString());
    }

    @Test
    void comparisonsAreNumericAndAnyListValueMatches() throws ParseException {
        Object[] len = vals(new BigDecimal("10"));
        assertEquals(false, eval("LEN < 9", "1", "LEN", len));
        assertEquals(false, eval("LEN <= 9", "1", "LEN", len));
        assertEquals(true, eval("LEN >= 9", "1", "LEN", len));
        assertEquals(true, eval("LEN > 9", "1", "LEN", len));
        // One matching value is enough: 8 < 9 holds even though 10 does not.
        assertEquals(true, eval("LEN < 9", "1", "LEN", vals(new BigDecimal("8"), new BigDecimal("10"))));
        assertEquals(true, eval("COLOR = 'RED'", "1", "COLOR", vals("BLUE", "RED")));
        assertEquals(true, eval("COLOR <> 'RED'", "1", "COLOR", vals("BLUE")));
    }

    @Test
    void inAndLikeTestEachSelectedValue() throws ParseException {
        // in takes a comma-separated list of literals and matches when the selected value is one
        // of them.
        assertEquals(true, eval("COLOR in 'RED','BLUE'", "2", "COLOR", vals("RED")));
        assertEquals(false, eval("COLOR in 'RED','BLUE'", "2", "COLOR", vals("GREEN")));
        // % is the wildcard. BLUE fails 'R%', RED matches, so the list matches.
        assertEquals(true, eval("COLOR like 'R%'", "2", "COLOR", vals("BLUE", "RED")));
        assertEquals(false, eval("COLOR like 'R%'", "2", "COLOR", vals("BLUE")));
    }

    @Test
    void connectorsJoinComparisonsAndBracketsGroupThem() throws ParseException {
        Object[] red = vals("RED");
        Object[] len = vals(new BigDecimal("10"));
        assertEquals(true, eval("COLOR = 'RED' and LEN > 5", "1", "COLOR", red, "LEN", len));
        assertEquals(false, eval("COLOR = 'BLUE' and LEN > 5", "1", "COLOR", red, "LEN", len));
        assertEquals(true, eval("COLOR = 'BLUE' or LEN > 5", "1", "COLOR", red, "LEN", len));
        // The bracketed and is true, so the or is true without COLOR = 'BLUE'.
        assertEquals(true, eval("(COLOR = 'RED' and LEN > 5) or COLOR = 'BLUE'", "1", "COLOR", red, "LEN", len));
    }

    @Test
    void assignmentsGiveFieldValuesAndIfKeepsThemOnlyWhenMet() throws ParseException {
        assertEquals("{QTY=9}", eval("$SELF.QTY = LEN * 2 + 1", "3", "LEN", vals(new BigDecimal("4"))).toString());
        assertEquals("{VOLT=220}", eval("$SELF.VOLT = 220 if COLOR = 'RED'", "3", "COLOR", vals("RED")).toString());
        // When the if fails, no VOLT appears. The map shows COLOR with its given value instead.
        assertEquals("{COLOR=[\"BLUE\"]}", eval("$SELF.VOLT = 220 if COLOR = 'RED'", "3", "COLOR", vals("BLUE")).toString());
    }

    @Test
    void arithmeticOnAFeatureWithNoSelectedValueCountsItAsZero() throws ParseException {
        // LEN has an empty value list, so it counts as 0: 0*2 + 1 = 1.
        assertEquals("{QTY=1}", eval("$SELF.QTY = LEN * 2 + 1", "3", "LEN", vals()).toString());
    }

    @Test
    void formulasMayUseWindowsLineEndings() throws ParseException {
        // A CRLF between the clauses and a trailing semicolon plus CRLF still parse to the same
        // condition.
        assertEquals(true, eval("COLOR = 'RED'\r\nand LEN > 5;\r\n", "1", "COLOR", vals("RED"), "LEN", vals(new BigDecimal("10"))));
    }
}
