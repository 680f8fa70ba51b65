/*
 * Runs job J27, which audits change bills, and reads the in-memory store to check what the audit
 * writes: implementation time and estimate status on change BOM, route and co-product change rows,
 * manufacturing BOM entry dates, change log lines, send records and the row ids passed to the end
 * plugin. The helpers rows, logs and validFrom render store contents as short strings. The tests
 * vary the seed's change type (status type, act time adjustment), the second bill's status and a
 * co-product row's act time.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;

/** J27: implementation time and estimate status carried on audit (EcoUtils / EcoRouteUtils.updateStatusAndActTime). */
class EcoUtilsAuditTest {

    /** "entryid:acttime:status" of each change row of the view, dates as yyMMdd. */
    static String rows(String view) {
        // Any view name containing "cop" reads copacttime and every other view reads acttime; a
        // row without a time makes format throw NullPointerException, so every row is expected to
        // have one.
        String time = view.contains("cop") ? "copacttime" : "acttime";
        return MemStore.all(view).stream()
            .map(e -> e.getPkValue() + ":" + new SimpleDateFormat("yyMMdd").format(e.getDate(time)) + ":"
                + e.getString("estimatestatus"))
            .collect(Collectors.joining(" "));
    }

    /** "entryid fieldnumber old>new" of every change log line. */
    static String logs() {
        // Each log's ecobomentryid is repeated for each of its entry lines, and the lines of all
        // logs are joined with "; ".
        return MemStore.all("pdm_ecochangelog").stream()
            .flatMap(l -> l.getDynamicObjectCollection("entryentity").stream()
                .map(e -> l.get("ecobomentryid") + " " + e.get("fieldnumber") + " " + e.get("oldvalue") + ">" + e.get("newvalue")))
            .collect(Collectors.joining("; "));
    }

    static String validFrom(long mftBomEntryId) {
        // Reads the manufacturing BOM entry by its id; the entry must exist and hold a valid date.
        return new SimpleDateFormat("yyMMdd").format(MemStore.get("pdm_mftbomentry", mftBomEntryId).getDate("entryvaliddate"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j27CarriesTheKeyRowTimeToTheLinkedBillAndItsBom() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J27", seed("j27_audit.json"));
        // the audited row is reset to "not estimated"; the linked row of ECN-B takes the key row's time
        assertEquals("8201:300601:A 8211:300601:C", rows("pdm_ecobom_entryf7"));
        // BOM entry 5003 is moved to the new time while entry 5002 keeps its earlier date.
        assertEquals("300601", validFrom(5003L));
        assertEquals("260101", validFrom(5002L));
        assertEquals("8201 estimatestatus 评估中>未评估; 8211 acttime 2030-03-01 00:00:00>2030-06-01 00:00:00", logs());
        // the record reads the change BOM, which the rows saved through the entry view changed
        assertEquals("ECN-B C3 300601", MemStore.all("pdm_ecnesendrecord").stream()
            .map(r -> r.get("billno") + " " + r.get("materialnumber") + " " + new SimpleDateFormat("yyMMdd").format(r.getDate("acttime")))
            .collect(Collectors.joining(",")));
        // The end plugin receives both row ids, in this order.
        assertEquals("[8201,8211]", JSON.toJSONString(out.get("endPlugin")));
    }

    @Test
    void anAutomaticTypeEndsEveryLinkedRowAndAnOpenBillKeepsItsBom() throws Exception {
        JSONObject seed = seed("j27_audit.json");
        // Status type A on the first change type makes the audit finish every linked row's
        // estimate on its own.
        seed.getJSONObject("entities").getJSONArray("pdm_ecotype").getJSONObject(0).put("statustype", "A");
        // Index 1 of pdm_bom_eco is the bill whose BOM entry 5003 is checked below.
        seed.getJSONObject("entities").getJSONArray("pdm_bom_eco").getJSONObject(1).put("billstatus", "B");
        Start.run("J27", seed);
        assertEquals("8201:300601:C 8211:300601:C", rows("pdm_ecobom_entryf7"));
        DynamicObject row = MemStore.get("pdm_ecobom_entryf7", 8201L);
        // The remark text is written on the row that the change type completed.
        assertEquals("依据变更类型自动完成评估。", row.getString("esremark"));
        // ECN-B is not audited, so its BOM entry keeps its date
        assertEquals("300301", validFrom(5003L));
    }

    @Test
    void routeAndCoProductRowsFollowTheChangeBeforeRow() throws Exception {
        Start.run("J27", seed("j27_audit_route.json"));
        // Row 8603 keeps its own time while its status is still reset to A.
        assertEquals("8601:300601:A 8602:300601:A 8603:300701:A", rows("pdm_ecoroute_entryf7"));
        assertEquals("8601 estimatestatus 评估中>未评估; 8602 acttime 2030-05-01 00:00:00>2030-06-01 00:00:00; "
            + "8602 estimatestatus 评估中>未评估; 8603 estimatestatus 评估完成>未评估", logs());
        // The logs checked next list only co-product rows, so this run starts from its own seed's
        // store and not from the route run's.
        Start.run("J27", seed("j27_audit_cop.json"));
        assertEquals("8251:300601:A 8252:300601:A", rows("pdm_ecobomcopentry_f7"));
        assertEquals("8251 estimatestatus 评估中>未评估; 8252 copacttime 2030-05-01 00:00:00>2030-06-01 00:00:00; "
            + "8252 estimatestatus 评估中>未评估", logs());
    }

    @Test
    void aCoProductRowWithoutActTimeIsResetOnAudit() throws Exception {
        JSONObject seed = seed("j27_audit_cop.json");
        // Act time adjustment is turned off, and the second co-product row loses its copacttime.
        seed.getJSONObject("entities").getJSONArray("pdm_ecotype").getJSONObject(0).put("adjustacttime", false);
        seed.getJSONObject("entities").getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("copentry").getJSONObject(1).remove("copacttime");
        Start.run("J27", seed);
        // Even with no time to carry, row 8252 is reset to A.
        assertEquals("A", MemStore.get("pdm_ecobomcopentry_f7", 8252L).getString("estimatestatus"));
    }
}
