/*
 * Runs scenario J25, which applies change bill 900 to manufacturing BOMs, then reads the results
 * back through MemStore and compares each BOM's entries as compact text. The static helpers
 * entries, day and newBom build that text and find the BOM the run created. The tests cover a
 * change made in place, a new version under version control B that leaves the BOM untouched, bills
 * refused before anything is saved, and the clean-up after a failed submit.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J25: a change bill applied to BOMs (ECNUpdateBomBusiness.execUpdate). */
class EcnUpdateBomTest {

    /** "material:qty:validFrom-validTo" of each entry, dates as yyMMdd.HHmmss ("open" for 2999). */
    static String entries(DynamicObject bom) {
        // Entries are joined by spaces in collection order. The quantity is the BigDecimal text of
        // entryqtynumerator, so 2 and 2.00 would not match.
        return bom.getDynamicObjectCollection("entry").stream()
            .map(e -> e.getDynamicObject("entrymaterialid").getString("number") + ":" + e.getBigDecimal("entryqtynumerator")
                + ":" + day(e, "entryvaliddate") + "-" + day(e, "entryinvaliddate"))
            .collect(Collectors.joining(" "));
    }

    static String day(DynamicObject e, String key) {
        // For example, 2026-12-14 23:59:59 gives 261214.235959; a date whose yyMMdd is 991231,
        // such as 2999-12-31, is shown as open.
        String d = new SimpleDateFormat("yyMMdd.HHmmss").format(e.getDate(key));
        return d.startsWith("991231") ? "open" : d;
    }

    static DynamicObject newBom(long oldId) {
        // This returns the first pdm_mftbom other than oldId and the seeded BOM 500. newBom(0)
        // excludes only BOM 500, and a null result means no BOM was created.
        return MemStore.all("pdm_mftbom").stream().filter(b -> b.getLong("id") != oldId && b.getLong("id") != 500L)
            .findFirst().orElse(null);
    }

    @Test
    void j25EditsOneBomAndCreatesAnother() throws Exception {
        Start.run("J25", seed("j25_ecnbom.json"));
        // BOM-P1: C1 closed a second before the change and replaced by qty 3, C2 closed, C3 added
        assertEquals("C1:2:260101.000000-261214.235959 C1:3:261215.000000-open C2:1:260101.000000-261214.235959 C3:4:261215.000000-open", entries(MemStore.get("pdm_mftbom", 500L)));
        // The created BOM is linked both ways: change BOM 801 and the bill's second pentry row
        // both hold its id.
        DynamicObject created = newBom(0);
        assertEquals("C", created.getString("status"));
        assertEquals("C1:1:261215.000000-open C2:5:261215.000000-open", entries(created));
        assertEquals(created.getPkValue(), MemStore.get("pdm_ecobom", 801L).get("bomid"));
        DynamicObject bill = MemStore.get("pdm_bom_eco", 900L);
        assertEquals(created.getPkValue(), bill.getDynamicObjectCollection("pentry").get(1).getDynamicObject("pentrybom").getPkValue());
    }

    @Test
    void versionControlBLeavesTheBomAndSavesANewVersion() throws Exception {
        JSONObject seed = seed("j25_ecnbom.json");
        // Version V2 (id 77) is added so that pentry 0 can refer to it as its new version.
        seed.getJSONObject("entities").put("bd_bomversion", JSON.parseArray("[{\"id\": 77, \"number\": \"V2\"}]"));
        JSONObject pentry = seed.getJSONObject("entities").getJSONArray("pdm_bom_eco").getJSONObject(0).getJSONArray("pentry").getJSONObject(0);
        pentry.put("entryversioncontrol", "B");
        pentry.put("pentrynewversion", JSON.parseObject("{\"_entity\": \"bd_bomversion\", \"id\": 77}"));
        Start.run("J25", seed);
        assertEquals("C1:2:260101.000000-open C2:1:260101.000000-open", entries(MemStore.get("pdm_mftbom", 500L)));
        // The new version is found as the first BOM that has a version set. It gets the same
        // entries that the in-place run gives BOM 500.
        DynamicObject v2 = MemStore.all("pdm_mftbom").stream().filter(b -> b.getDynamicObject("version") != null).findFirst().get();
        assertEquals("C1:2:260101.000000-261214.235959 C1:3:261215.000000-open C2:1:260101.000000-261214.235959 C3:4:261215.000000-open", entries(v2));
        // the change rows now point at the rows of the new version
        List<Object> rowIds = v2.getDynamicObjectCollection("entry").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        List<Object> refs = MemStore.get("pdm_ecobom", 800L).getDynamicObjectCollection("entry").stream()
            .map(e -> e.get("bomentry")).collect(Collectors.toList());
        // Change rows 0 to 3 point at new-version rows 3, 0, 1 and 2 in that order, so the first
        // change row refers to the last entry.
        assertEquals(Arrays.asList(rowIds.get(3), rowIds.get(0), rowIds.get(1), rowIds.get(2)), refs);
    }

    @Test
    void badBillsAreRefusedBeforeAnythingIsSaved() throws Exception {
        JSONObject seed = seed("j25_ecnbom.json");
        // Change row 2 now points at BOM entry 5999, which the run refuses, naming that id in its
        // message.
        seed.getJSONObject("entities").getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("entry").getJSONObject(2)
            .put("entrybomentryid", 5999);
        // Start.run reaches the scenario through reflection, so the KDBizException arrives as the
        // cause of an InvocationTargetException.
        Throwable t = assertThrows(InvocationTargetException.class, () -> Start.run("J25", seed)).getCause();
        assertTrue(t instanceof KDBizException && t.getMessage().contains("5999"), t.getMessage());
        // The refusal comes before any save: BOM 500 keeps its seeded entries and no new BOM
        // exists.
        assertEquals("C1:2:260101.000000-open C2:1:260101.000000-open", entries(MemStore.get("pdm_mftbom", 500L)));
        assertNull(newBom(0));

        // When called directly on the stored bill, execUpdate refuses change type B with a message
        // that names the bill number ECN-001.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(900L, "pdm_bom_eco");
        bill.set("changetype", "B");
        KDBizException e = assertThrows(KDBizException.class, () -> ECNUpdateBomBusiness.getInstance().execUpdate(bill));
        assertTrue(e.getMessage().contains("ECN-001"), e.getMessage());
    }

    @Test
    void aFailedSubmitDeletesTheBomsThatWentThrough() throws Exception {
        Start.run("J25", seed("j25_ecnbom.json"));
        // An unsaved BOM 7001 in status A goes first, followed by the audited BOM 500. Submitting
        // the list fails with a message that starts with the given bill number.
        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        fresh.set("id", 7001L);
        fresh.set("status", "A");
        DynamicObject audited = MemStore.get("pdm_mftbom", 500L);
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(fresh, audited));
        KDBizException e = assertThrows(KDBizException.class,
            () -> ECNUpdateBomBusiness.getInstance().submitAndAuditBom(list, "ECN-9"));
        assertTrue(e.getMessage().startsWith("工程变更单[ECN-9]:"), e.getMessage());
        // BOM 7001, which the submit went through, is deleted again, while BOM 500 keeps status C.
        assertNull(MemStore.get("pdm_mftbom", 7001L));
        assertEquals("C", MemStore.get("pdm_mftbom", 500L).getString("status"));
    }
}
