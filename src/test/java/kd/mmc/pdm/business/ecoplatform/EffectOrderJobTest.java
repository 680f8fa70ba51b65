/*
 * Runs job J23 through Start.run on the seed file and checks the returned map in three views: the
 * preview rows, the first saved stock bill of pom_xmftstock and of om_xmftstock, and the after
 * rows of the saved effect order bills. The static helpers turn those nested maps and lists into
 * one string per row, so each assertion compares plain text. num is also used by
 * EffectOrderExpandTest, so both tests print quantities the same way.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J23 through the start with its seed: preview rows, effect orders saved, change bills pushed and audited. */
class EffectOrderJobTest {

    /**
     * Goes through toString and BigDecimal so that Integer, Double and BigDecimal values print
     * alike; stripping zeros turns "30.0" or "3.00" into "30" and "3". A null value prints as the
     * text "null", and a non-numeric value throws NumberFormatException.
     */
    static String num(Object v) {
        return v == null ? "null" : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    /** "stockno changetype material qty/denominator demand" per preview row. */
    @SuppressWarnings("unchecked")
    static List<String> preview(Map<String, Object> out) {
        List<String> lines = new ArrayList<>();
        // Casts without checking: the output must hold a "preview" list of maps, and a missing key
        // throws a NullPointerException here.
        for (Object o : (List<Object>) out.get("preview")) {
            Map<String, Object> r = (Map<String, Object>) o;
            // One line per row, for example "MS-001 A 2 3/1 30": stock number, change type,
            // material, numerator/denominator, demand quantity.
            lines.add(r.get("stockno") + " " + r.get("changetype") + " " + r.get("changematerial") + " "
                    + num(r.get("qtynumerator")) + "/" + num(r.get("qtydenominator")) + " " + num(r.get("demandqty")));
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> saved(Map<String, Object> out, String entity) {
        // Returns null when the run saved nothing for that entity, so callers that iterate over
        // the result would then fail.
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("saved")).get(entity);
    }

    /** The after rows of the effect orders saved by the run (not the older seeded one). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> afterRows(Map<String, Object> out) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> bill : saved(out, "pdm_ecoeffectorderbill")) {
            // getOrDefault lets a bill without entries add nothing; rows are appended in bill
            // order, then entry order, which the ordered assertion below depends on.
            for (Object e : (List<Object>) bill.getOrDefault("entryentity", new ArrayList<>())) {
                rows.addAll((List<Map<String, Object>>) ((Map<String, Object>) e).get("subentryentityafter"));
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    @Test
    void j23ChangesTheUsageAddsTheNewComponentAndPushesAuditedChangeBills() throws Exception {
        // Worked numbers for the preview: C1 at 3/1 needs 10 x 3 = 30 and 4 x 3 = 12, and C2 at
        // 1/2 needs 10 x 1/2 = 5 and 4 x 1/2 = 2.
        Map<String, Object> out = (Map<String, Object>) Start.run("J23", seed("j23_ecoeffectorder.json"));
        // usage 2 -> 3 on C1 (orders of 10 and 4), C2 added at 1/2
        assertEquals(List.of("MS-001 A 2 3/1 30", "MS-001 C 3 1/2 5", "OS-001 A 2 3/1 12", "OS-001 C 3 1/2 2"),
                preview(out));
        // Status, stock id and entry count of both bills are joined into one string, so a single
        // assertion covers both pushed bills.
        Map<String, Object> pom = saved(out, "pom_xmftstock").get(0);
        Map<String, Object> om = saved(out, "om_xmftstock").get(0);
        assertEquals("C 600 2 C 610 2", pom.get("billstatus") + " " + pom.get("stockid") + " "
                + ((List<?>) pom.get("stockentry")).size() + " " + om.get("billstatus") + " " + om.get("stockid") + " "
                + ((List<?>) om.get("stockentry")).size());
        List<String> results = new ArrayList<>();
        // MS rows name pom_xmftstock as the next bill and OS rows name om_xmftstock; only the
        // first MS row carries workstation 41.
        for (Map<String, Object> a : afterRows(out)) {
            results.add(a.get("afterstockno") + " " + a.get("changetype") + " " + a.get("afterworkstation") + " "
                    + a.get("updateresult") + " " + a.get("nextbillentityname"));
        }
        assertEquals(List.of("MS-001 A 41 B pom_xmftstock", "MS-001 C 0 B pom_xmftstock", "OS-001 A 0 B om_xmftstock",
                "OS-001 C 0 B om_xmftstock"), results);
    }
}
