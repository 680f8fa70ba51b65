/*
 * Runs J20, which applies replacement plan 700 through ReplacePlanUpdateBomBusiness.updateBom, and
 * checks the BOM entries it leaves in MemStore. entries renders a BOM's entries as material and
 * ratio text with replacement and group marks. call swaps the seed's calls for one request on one
 * entry, and result takes that request's outcome. Cost sync is checked by capturing what J20
 * prints to System.err.
 */
package kd.mmc.pdm.business.mftbom.replace;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;

/** J20: a replacement plan applied to BOMs (ReplacePlanUpdateBomBusiness.updateBom). */
class ReplacePlanUpdateBomTest {

    /** "material:numerator/denominator" of each entry, "*" for a replacement row, "@group" when in a group. */
    static String entries(long bomId) {
        // stripTrailingZeros turns a stored 2.000 into 2, so ratios read as 2/1; a null or empty
        // group adds no mark.
        return MemStore.get("pdm_mftbom", bomId).getDynamicObjectCollection("entry").stream()
            .map(e -> e.getDynamicObject("entrymaterialid").getString("number") + ":" + e.getBigDecimal("entryqtynumerator").stripTrailingZeros()
                + "/" + e.getBigDecimal("entryqtydenominator").stripTrailingZeros() + (e.getBoolean("entryisreplace") ? "*" : "")
                + (e.getString("entryreplacegroup") == null || e.getString("entryreplacegroup").isEmpty() ? "" : "@" + e.getString("entryreplacegroup")))
            .collect(Collectors.joining(" "));
    }

    static JSONObject call(JSONObject seed, long bomId, long entryId, String type) {
        // Every call uses group number "1" of plan 700; bomId, entry and update type are filled
        // per test.
        JSONObject call = JSON.parseObject("{\"groupNo\": \"1\", \"planId\": 700}");
        call.put("bomId", bomId);
        call.put("entryIds", Collections.singletonList(entryId));
        call.put("updateType", type);
        // Replaces the seed's calls with this single request and returns the same seed object, now
        // changed.
        seed.getJSONObject("args").put("calls", Collections.singletonList(call));
        return seed;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Object out) {
        // J20 returns a map whose "results" list holds one outcome per call; only the first is
        // read.
        return (Map<String, Object>) ((java.util.List<Object>) ((Map<String, Object>) out).get("results")).get(0);
    }

    @Test
    void j20AddsToTheDraftBomRedoesTheAuditedOneAndSyncsOnlyItsCost() throws Exception {
        // System.err is swapped for a UTF-8 buffer because the cost sync is checked through the
        // line J20 prints there.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            Start.run("J20", seed("j20_replaceplan.json"));
        } finally {
            // Restored in finally so a failing run does not leave System.err redirected for later
            // tests.
            System.setErr(err);
        }
        // 2/1 x (3/2 over 1/1) = 3/1 for priority 1, 2/1 for priority 2, inserted after the main entry
        assertEquals("C1:2/1@1 R1:3/1*@1 R2:2/1*@1 C5:1/1", entries(500L));
        // BOM 510 has main ratio 4/1, so R1 becomes 4/1 x 3/2 = 6/1 and R2 4/1 x 1/1 = 4/1.
        assertEquals("C1:4/1@1 R1:6/1*@1 R2:4/1*@1 C5:1/1", entries(510L));
        // Index 1 is R1, the first replacement row after the main entry.
        DynamicObject r1 = MemStore.get("pdm_mftbom", 510L).getDynamicObjectCollection("entry").get(1);
        // The redone R1 row has id 5102.
        assertEquals(5102L, r1.getLong("id"));
        DynamicObject qty = r1.getDynamicObjectCollection("qtyentry").get(0);
        // Its batch range ends at 100 with ratio 3/2, the plan's own ratio rather than the scaled
        // 6/1.
        assertEquals("100/3/2", qty.getBigDecimal("qtyentrybatchendqty") + "/" + qty.get("qtyentryqtynumerator") + "/" + qty.get("qtyentryqtydenominator"));
        String text = log.toString("UTF-8");
        // Only the audited BOM 510 is cost-synced, in org 100; draft BOM 500 gets no sync line.
        assertTrue(text.contains("syncCost: org=100, bom=510"));
        assertFalse(text.contains("bom=500"));
    }

    @Test
    void deleteUnlinksTheMainEntryAndDropsTheReplacementRows() throws Exception {
        // Update type "C" deletes the replacement on entry 5101 of BOM 510.
        Map<String, Object> res = result(Start.run("J20", call(seed("j20_replaceplan.json"), 510L, 5101L, "C")));
        assertEquals(true, res.get("result"));
        // Both replacement rows are gone and the main entry no longer has a group mark.
        assertEquals("C1:4/1 C5:1/1", entries(510L));
        // The main entry's plan link is cleared to null.
        assertEquals(null, MemStore.get("pdm_mftbom", 510L).getDynamicObjectCollection("entry").get(0).get("entryreplaceplan"));
    }

    @Test
    void rejectedRequestsGiveTheReasonAndSaveNothing() throws Exception {
        // entry already replaced; redo of an entry without a plan; entry not matching the plan's main material
        String[][] cases = {{"510", "5101", "A", "已进行替代处理"}, {"500", "5001", "B", "无替代方案"}, {"500", "5002", "A", "不匹配"}};
        // Each case runs on a fresh seed, so the cases do not affect each other.
        for (String[] c : cases) {
            Map<String, Object> res = result(Start.run("J20", call(seed("j20_replaceplan.json"), Long.parseLong(c[0]), Long.parseLong(c[1]), c[2])));
            assertEquals(false, res.get("result"));
            // The reason is matched by substring; the full message becomes the failure text.
            assertTrue(res.get("msg").toString().contains(c[3]), res.get("msg").toString());
        }
        // MemStore holds the state of the last case, which targeted BOM 500 and left it unchanged.
        assertEquals("C1:2/1 C5:1/1", entries(500L));
        // a replacement material without audited production info in the BOM's org
        JSONObject seed = call(seed("j20_replaceplan.json"), 500L, 5001L, "A");
        // Sets the third production info record to status "A", leaving R2 without audited info.
        seed.getJSONObject("entities").getJSONArray("bd_materialmftinfo").getJSONObject(2).put("status", "A");
        Map<String, Object> res = result(Start.run("J20", seed));
        // The message names R2, the material that failed.
        assertTrue(res.get("msg").toString().contains("R2"), res.get("msg").toString());
        // Nothing is saved: BOM 500 still has no replacement rows.
        assertEquals("C1:2/1 C5:1/1", entries(500L));
    }

    @Test
    void reductionAndCalculationSwitchesShapeTheUsage() throws Exception {
        JSONObject seed = call(seed("j20_replaceplan.json"), 500L, 5001L, "A");
        // With reduction off R1 keeps the unreduced product 2/1 x 3/2 = 6/2.
        seed.getJSONObject("entities").getJSONArray("mpdm_bomrepconfig").getJSONObject(0).put("isreduction", false);
        Start.run("J20", seed);
        assertEquals("C1:2/1@1 R1:6/2*@1 R2:2/1*@1 C5:1/1", entries(500L));
        // The same seed is reused, so reduction stays off while calculation is turned off too.
        seed.getJSONObject("entities").getJSONArray("mpdm_bomrepconfig").getJSONObject(0).put("iscalculate", false);
        Start.run("J20", seed);
        // Now the plan's own ratios 3/2 and 1/1 are copied without multiplying by the main entry's
        // 2/1.
        assertEquals("C1:2/1@1 R1:3/2*@1 R2:1/1*@1 C5:1/1", entries(500L));
    }

    @Test
    void aRowListedBeforeTheRepresentativeLeavesItsUsageAsItIs() throws Exception {
        // R2 a non-representative row of priority 1, listed before the representative R1
        JSONObject seed = call(seed("j20_replaceplan.json"), 500L, 5001L, "A");
        JSONArray rows = seed.getJSONObject("entities").getJSONArray("mpdm_replaceplan").getJSONObject(0).getJSONArray("repmaterentry");
        // fluentPut returns the row itself, so the priority lands on the same row; R2 now shares
        // priority 1 with R1 but is not the representative.
        rows.getJSONObject(1).fluentPut("isrep", false).put("reppriority", 1);
        // Moves that row in front of R1.
        rows.add(0, rows.remove(1));
        Start.run("J20", seed);
        // R2 keeps 2/1 and stays listed before R1, while R1 is still scaled to 3/1.
        assertEquals("C1:2/1@1 R2:2/1*@1 R1:3/1*@1 C5:1/1", entries(500L));
    }
}
