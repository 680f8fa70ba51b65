/*
 * Checks how the match rows of a change range filter become a formula and decide whether a source
 * row matches a target. The J30 test goes through Start and reads back the formula text, a syntax
 * flag and one match result per order. The other tests build filters in memory with the filter
 * helper and call chkIsMatch directly, with a DynamicObject as source and a map as target. They
 * cover empty values, numbers written at different scales, or and and chains, an unknown condition
 * code and a value that contains a double quote.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.formula.platform.engine.RunFormulaException;

/** J30: match rows of a change range filter turned into a formula and run against target rows. */
class EcoFilterFormulaBusinessTest {

    @Test
    @SuppressWarnings("unchecked")
    void j30BuildsTheFormulaAndMatchesOneOfTwoOrders() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J30", seed("j30_filterformula.json"));
        assertEquals(true, out.get("syntaxValid"));
        // The spacing inside the formula text is compared exactly.
        assertEquals("( entrynumber == materialnumber  &&  entryqty <= qty ) ", out.get("formula"));
        assertEquals("[{\"billno\":\"MO-001\",\"match\":true},{\"billno\":\"MO-002\",\"match\":false}]",
            JSON.toJSONString(out.get("matches")));
    }

    /** A filter whose bracketed match rows are given as {src field, condition, target field, or/and}. */
    private static DynamicObject filter(String... rows) {
        DynamicObject filter = new DynamicObject(new DynamicObjectType("pdm_ecorequirefilter"));
        filter.getDynamicObjectCollection("matchentry");
        // Arguments are read four at a time; a count that is not a multiple of four indexes past
        // the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = filter.getDynamicObjectCollection("matchentry").addNew();
            // Every row is wrapped in brackets of its own with code B on both sides, so each row's
            // comparison is grouped on its own.
            row.set("leftchar", "B");
            row.set("srcfieldnumber", rows[i]);
            row.set("condition", rows[i + 1]);
            row.set("tragetfieldnumber", rows[i + 2]);
            row.set("rightchar", "B");
            // The orand value joins this row to the next one; the last row's value is given as ""
            // or "A".
            row.set("orand", rows[i + 3]);
        }
        return filter;
    }

    @Test
    void emptyValuesAndOrRowsDecideTheMatchAndABadConditionFails() throws Exception {
        EcoFilterFormulaBusiness business = EcoFilterFormulaBusiness.getInstance();
        // The source row has lot "", qty 4 and wh W1; the target has lot null, qty 4.0 and wh W2.
        DynamicObject src = new DynamicObject(new DynamicObjectType("entry"));
        src.set("lot", "");
        src.set("qty", new BigDecimal("4"));
        src.set("wh", "W1");
        Map<String, Object> target = new HashMap<>();
        target.put("lot", null);
        target.put("qty", new BigDecimal("4.0"));
        target.put("wh", "W2");
        // two empty values are equal; one empty side is unequal
        assertEquals(true, business.chkIsMatch(src, target, filter("lot", "A", "lot", "A")));
        // W1 against a null lot is false under condition A and true under B, so A works as equal
        // and B as not equal here.
        assertEquals(false, business.chkIsMatch(src, target, filter("wh", "A", "lot", "A")));
        assertEquals(true, business.chkIsMatch(src, target, filter("wh", "B", "lot", "A")));
        // numbers compare by value; "or" lets the second row decide
        assertEquals(true, business.chkIsMatch(src, target, filter("wh", "A", "wh", "B", "qty", "A", "qty", "")));
        // The same rows joined by A give false, so A acts as and.
        assertEquals(false, business.chkIsMatch(src, target, filter("wh", "A", "wh", "A", "qty", "A", "qty", "")));
        // A filter with no match rows matches.
        assertEquals(true, business.chkIsMatch(src, target, filter()));
        // The unknown condition code X makes the formula run throw RunFormulaException.
        assertThrows(RunFormulaException.class, () -> business.chkIsMatch(src, target, filter("wh", "X", "wh", "A")));
    }

    @Test
    void aValueWithADoubleQuoteIsComparedAsText() throws Exception {
        DynamicObject src = new DynamicObject(new DynamicObjectType("entry"));
        // The double quote sits inside the value, so quoting the value in the formula must keep it
        // whole for the two texts to compare equal.
        src.set("spec", "1/2\" pipe");
        Map<String, Object> target = new HashMap<>();
        target.put("spec", "1/2\" pipe");
        assertEquals(true, EcoFilterFormulaBusiness.getInstance().chkIsMatch(src, target, filter("spec", "A", "spec", "")));
    }
}
