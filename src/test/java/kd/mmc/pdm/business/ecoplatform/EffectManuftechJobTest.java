/*
 * Runs J24 on its seed and checks the preview lines, the operation plan change bills that were
 * saved, and the update result of every after row. The preview helper renders each preview row as
 * one string and is also used by EffectManuftechBranchTest; it formats the operation quantity
 * through EffectOrderJobTest.num.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.Start;

/** J24 through the start with its seed: preview rows, effect order saved, operation plan change bills pushed. */
class EffectManuftechJobTest {

    /** "techno changetype operation workcenter before>after operation qty" per preview row. */
    @SuppressWarnings("unchecked")
    static List<String> preview(Map<String, Object> out) {
        List<String> lines = new ArrayList<>();
        // Lines follow the order of the output's preview list, so the expected lists also assert
        // that order.
        for (Object o : (List<Object>) out.get("preview")) {
            Map<String, Object> r = (Map<String, Object>) o;
            lines.add(r.get("technosfc") + " " + r.get("changetypesfc") + " " + r.get("afteroprnosfc") + " "
                    + r.get("beforeoprworkcentersfc") + ">" + r.get("afteroprworkcentersfc") + " "
                    + EffectOrderJobTest.num(r.get("oprqtysfc")));
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    @Test
    void j24MovesTheOperationAddsPaintingAndPushesAuditedChangeBills() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J24", seed("j24_ecoeffectmanuftech.json"));
        // operation 0010 moves to work centre 32 at 2 per unit; 0030 is added
        assertEquals(List.of("OP-001 B 0010 31>32 20", "OP-002 B 0010 31>32 12", "OP-001 A 0030 0>33 10",
                "OP-002 A 0030 0>33 6"), preview(out));
        List<String> bills = new ArrayList<>();
        for (Map<String, Object> b : EffectOrderJobTest.saved(out, "sfc_xmanftech")) {
            // Each saved bill is reduced to its techno, its billstatus and its number of operation
            // rows.
            bills.add(b.get("techno") + " " + b.get("billstatus") + " " + ((List<?>) b.get("oprentryentity")).size());
        }
        // Two change bills are pushed, each in status C with two operation rows.
        assertEquals(List.of("OP-001 C 2", "OP-002 C 2"), bills);
        for (Map<String, Object> a : EffectOrderJobTest.afterRows(out)) {
            // Every after row must carry update result B; on failure the row is printed.
            assertEquals("B", a.get("updateresult"), a.toString());
        }
    }
}
