/*
 * Helpers that find and edit records inside the J23 seed JSON (record, row, stockEntry, ref,
 * jumpSeed), shared with other tests, and tests that each vary one thing in that seed and compare
 * J23's output. run puts the method into the seed's args before starting J23; the tests use
 * preview, auto, none, pentry and loop. Since every helper edits the JSON in place, a test that
 * needs a second case loads the seed again. Preview lines are rendered through
 * EffectOrderJobTest.preview and saved records through EffectOrderJobTest.saved.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** The rules J23 rests on, each on the J23 seed with one thing changed. */
public class EffectOrderBranchTest {

    public static JSONObject record(JSONObject seed, String entity, long id) {
        // Looks the record up by id in the seed's top-level array for that entity name.
        return byId(seed.getJSONObject("entities").getJSONArray(entity), id, entity);
    }

    /** The row rowId of the entry of the seeded record id of entity. */
    public static JSONObject row(JSONObject seed, String entity, long id, String entry, long rowId) {
        // The error text names the record, so a missing row reports which record was searched.
        return byId(record(seed, entity, id).getJSONArray(entry), rowId, entity + " " + id + " row");
    }

    private static JSONObject byId(JSONArray rows, long id, String what) {
        for (int i = 0; i < rows.size(); i++) {
            // getLongValue gives 0 for a row without an id, so such a row matches only a search
            // for 0.
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        // A wrong fixture id fails here at once instead of surfacing later as a null.
        throw new IllegalArgumentException(what + " " + id);
    }

    static JSONObject stockEntry(JSONObject seed, String entity, long id) {
        // Only the first stock entry of the record is returned.
        return record(seed, entity, id).getJSONArray("stockentry").getJSONObject(0);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> run(JSONObject seed, String method) throws Exception {
        // put changes the args of the seed passed in, so the method stays set in that seed.
        seed.getJSONObject("args").put("method", method);
        return (Map<String, Object>) Start.run("J23", seed);
    }

    @Test
    void lowerUsageReducesAndRemovedComponentIsDisabledUnlessFullyIssued() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // The change row and the BOM row both get numerator 1, so the edited usage is lower.
        row(seed, "pdm_ecobom", 800, "entry", 8002).put("entryqtynumerator", 1);
        row(seed, "pdm_mftbom", 500, "entry", 5003).put("entryqtynumerator", 1);
        // Only the first four preview lines are kept, and of those only the edit lines marked B.
        assertEquals(List.of("MS-001 B 2 1/1 10", "OS-001 B 2 1/1 4"),
                EffectOrderJobTest.preview(run(seed, "preview")).subList(0, 4).stream()
                        .filter(l -> l.contains(" B ")).toList());
        // C1 removed (disable mode E): the outsourcing line is fully issued and stays as it is
        seed = seed("j23_ecoeffectorder.json");
        // Change row 8001 is switched to mode E, the outsourcing stock line is given an issued
        // quantity of 8, and only 8001 is passed on.
        row(seed, "pdm_ecobom", 800, "entry", 8001).put("entrymode", "E");
        stockEntry(seed, "om_mftstock", 610).put("actissueqty", 8);
        seed.getJSONObject("args").put("ecoBomEntryIds", List.of(8001));
        // Just the production order's line is left, with numerator 0.
        assertEquals(List.of("MS-001 B 2 0/1 0"), EffectOrderJobTest.preview(run(seed, "preview")));
    }

    @Test
    void datesDecideWhichOrdersAreTouched() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // edits match on the demand date, adds on the order's planned start
        stockEntry(seed, "om_mftstock", 610).put("demanddate", "2026-02-20");
        record(seed, "om_mftorderentry", 751).put("planbegintime", "2026-02-25");
        assertEquals(List.of("MS-001 A 2 3/1 30", "MS-001 C 3 1/2 5"),
                EffectOrderJobTest.preview(run(seed, "preview")));
    }

    @Test
    void pendingChangeBillOfALineKeepsItOutOfTheEdit() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // The raw tables hold a pending change bill X-OLD (status A) whose detail points at stock
        // 600, entry 6001, with material master 2.
        seed.put("tables", JSONObject.parseObject("{\"t_pom_xmftorderentry_s\": [{\"fentryid\": 1, \"fbillno\": \"X-OLD\", \"fbillstatus\": \"A\"}],"
                + "\"t_pom_xmanustockentry_b\": [{\"fdetailid\": 11, \"fentryid\": 1, \"fstockid\": 600, \"fstockentryid\": 6001}],"
                + "\"t_pom_xmanustockentry\": [{\"fdetailid\": 11, \"fmaterielmasterid\": 2}]}"));
        List<String> lines = EffectOrderJobTest.preview(run(seed, "preview"));
        // The production order keeps only its C line, while the outsourcing order keeps its A and
        // C lines.
        assertEquals(List.of("MS-001 C 3 1/2 5", "OS-001 A 2 3/1 12", "OS-001 C 3 1/2 2"), lines);
    }

    @Test
    void withoutAutoSubmitTheChangeBillsStaySavedAndWithoutAFilterNothingHappens() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // With auto submit off, both saved change bills keep billstatus A.
        seed.getJSONObject("params").put("ECN_AutoSubmitAndAuditXStock", "false");
        Map<String, Object> out = run(seed, "auto");
        assertEquals("A A", EffectOrderJobTest.saved(out, "pom_xmftstock").get(0).get("billstatus") + " "
                + EffectOrderJobTest.saved(out, "om_xmftstock").get(0).get("billstatus"));
        seed = seed("j23_ecoeffectorder.json");
        // Disabling filter 700 and giving filter 701 status A leaves no filter to run with.
        record(seed, "pdm_ecorequirefilter", 700).put("enable", "0");
        record(seed, "pdm_ecorequirefilter", 701).put("status", "A");
        out = run(seed, "auto");
        assertTrue(EffectOrderJobTest.preview(out).isEmpty());
        assertTrue(EffectOrderJobTest.saved(out, "pdm_ecoeffectorderbill").isEmpty());
    }

    @Test
    void childBomsUnderOneParentAreChangedInOneGroup() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // Loop mode is switched on for this run.
        seed.getJSONObject("params").put("ECN_EffectOrderLoopMode", "true");
        JSONObject entry = stockEntry(seed, "pom_mftstock", 600);
        entry.put("childbomid", JSONObject.parseObject("{\"_entity\": \"pdm_mftbom\", \"id\": 510}"));
        // The clone copies the first stock entry, which then gets its own id and child BOM 520.
        JSONObject second = (JSONObject) entry.clone();
        second.put("id", 6002);
        second.put("childbomid", JSONObject.parseObject("{\"_entity\": \"pdm_mftbom\", \"id\": 520}"));
        record(seed, "pom_mftstock", 600).getJSONArray("stockentry").add(second);
        // the bill's product rows: 800 for child BOM 510, 801 for child BOM 520
        JSONArray pentries = record(seed, "pdm_bom_eco", 900).getJSONArray("pentry");
        pentries.getJSONObject(0).put("pentrybom", ref("pdm_mftbom", 510));
        // The clone of the first product row becomes row 9002, linked to change BOM 801 and to BOM
        // 520.
        pentries.add(((JSONObject) pentries.getJSONObject(0).clone()).fluentPut("id", 9002).fluentPut("seq", 2)
                .fluentPut("ecobomid", 801).fluentPut("pentrybom", ref("pdm_mftbom", 520)));
        seed.getJSONObject("entities").getJSONArray("pdm_ecobom").add(JSONObject.parseObject(
                "{\"id\": 801, \"entry\": [{\"id\": 8011, \"acttime\": \"2026-03-01\"}]}"));
        // Method none only loads the seed into the store, so the direct call below can read it.
        run(seed, "none");
        // Change rows 8001 and 8011 belong to the two child BOMs under the same parent, so one
        // group is expected.
        List<List<Long>> groups = GetEcoEffectOrderBusiness.getInstance().splitEcoBomData(new java.util.HashSet<>(List.of(8001L, 8011L)));
        assertEquals(1, groups.size(), groups.toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void entriesAreFoundFromTheChangeBillTablesAndALockedOrderStopsTheRun() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        // Only product row 9001 is passed, so the entries have to be found from the change bill
        // tables.
        seed.getJSONObject("args").put("pentryIds", List.of(9001));
        Map<String, Object> result = (Map<String, Object>) run(seed, "pentry").get("result");
        // allSize and successSize are joined by a space; 4 entries are found and 2 succeed.
        assertEquals("4 2", result.get("allSize") + " " + result.get("successSize"));
        // the production order is locked by another run: nothing is made and the lock is reported
        seed = seed("j23_ecoeffectorder.json");
        Map<String, java.util.Set<Long>> held = new java.util.HashMap<>();
        // The lock on order 600 of type A is added to the held map before the run.
        kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils.addAllLocks(
                List.of(Map.of("id", 600L, "ordertype", "A", "billno", "MS-001")), held, null, "A");
        try {
            Map<String, Object> out = run(seed, "loop");
            assertTrue(String.valueOf(((Map<String, Object>) out.get("result")).get("errormsg")).contains("MS-001"));
            assertTrue(EffectOrderJobTest.saved(out, "pdm_ecoeffectorderbill").isEmpty());
        } finally {
            // The locks added above are released even if an assertion fails.
            kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils.clearAllLocks(held, "A");
        }
    }

    @Test
    void eachMaterialOfAnEditedLineTakesItsOwnParentQuantity() throws Exception {
        // BOM-C1 line C3 x6 -> x7; MS-001 holds C1 twice (2 and 5), C3 below the first, C2 in its place below the second
        JSONObject seed = seed("j23_ecoeffectorder.json");
        JSONObject ents = seed.getJSONObject("entities");
        // Material C3 (id 4) and its manufacturing info 14 are added to the seed.
        ents.getJSONArray("bd_material").add(JSONObject.parseObject("{\"id\": 4, \"number\": \"C3\"}"));
        ents.getJSONArray("bd_materialmftinfo").add(new JSONObject().fluentPut("id", 14).fluentPut("masterid", ref("bd_material", 4))
                .fluentPut("createorg", ref("bos_org", 100)).fluentPut("mftunit", ref("bd_measureunits", 1)));
        JSONArray lines = new JSONArray();
        // BOM rows 5001 and 5003 are cloned into rows 5201 (C3 x6) and 5203 (C3 x7) of a new BOM
        // 520.
        for (long[] l : new long[][] {{5001, 5201, 6}, {5003, 5203, 7}}) {
            lines.add(((JSONObject) row(seed, "pdm_mftbom", 500, "entry", l[0]).clone()).fluentPut("id", l[1])
                    .fluentPut("entrymaterial", ref("bd_materialmftinfo", 14)).fluentPut("entrymaterialid", ref("bd_material", 4))
                    .fluentPut("entryqtynumerator", l[2] + 0.0));
        }
        ents.getJSONArray("pdm_mftbom").add(new JSONObject().fluentPut("id", 520).fluentPut("materialid", ref("bd_material", 2))
                .fluentPut("material", ref("bd_materialmftinfo", 12)).fluentPut("createorg", ref("bos_org", 100)).fluentPut("entry", lines));
        record(seed, "pdm_bom_eco", 900).getJSONArray("pentry").getJSONObject(0).put("pentrybom", ref("pdm_mftbom", 520));
        for (long[] e : new long[][] {{8001, 5201}, {8002, 5203}}) {
            // Change rows 8001 and 8002 now point at BOM rows 5201 and 5203; both carry
            // entrybomentryid 5201 and material C3.
            row(seed, "pdm_ecobom", 800, "entry", e[0]).fluentPut("bomentry", e[1]).fluentPut("entrybomentryid", 5201)
                    .fluentPut("entrymaterial", ref("bd_materialmftinfo", 14)).put("entrymaterialid", ref("bd_material", 4));
        }
        JSONArray stock = record(seed, "pom_mftstock", 600).getJSONArray("stockentry");
        JSONObject c1 = stock.getJSONObject(0);
        // Entry 6002 is a second C1 line with numerator 5; 6003 is C3 x12 under 6001, and 6004 is
        // C2 (material 3) x30 under 6002.
        stock.add(((JSONObject) c1.clone()).fluentPut("id", 6002).fluentPut("qtynumerator", 5));
        stock.add(((JSONObject) c1.clone()).fluentPut("id", 6003).fluentPut("materialid", ref("bd_materialmftinfo", 14))
                .fluentPut("materielmasterid", ref("bd_material", 4)).fluentPut("qtynumerator", 12).fluentPut("bomentryid", 5201)
                .fluentPut("childbomid", ref("pdm_mftbom", 520)).fluentPut("pstockentryid", 6001));
        stock.add(((JSONObject) stock.getJSONObject(2).clone()).fluentPut("id", 6004).fluentPut("materialid", ref("bd_materialmftinfo", 13))
                .fluentPut("materielmasterid", ref("bd_material", 3)).fluentPut("qtynumerator", 30).fluentPut("pstockentryid", 6002));
        // The raw table gives the parent quantities the run reads for the two C1 lines: 2 for 6001
        // and 5 for 6002.
        seed.put("tables", JSONObject.parseObject("{\"t_pom_manustockentry\": ["
                + "{\"fdetailid\": 6001, \"fentryid\": 600, \"fmaterielmasterid\": 2, \"fqtynumerator\": 2.0, \"fqtydenominator\": 1.0},"
                + "{\"fdetailid\": 6002, \"fentryid\": 600, \"fmaterielmasterid\": 2, \"fqtynumerator\": 5.0, \"fqtydenominator\": 1.0}]}"));
        seed.getJSONObject("args").fluentPut("childBomIds", List.of(520)).put("ecoBomEntryIds", List.of(8001, 8002));
        // C2 is no longer in the BOM; C3 below the C1 of 2 needs 2 x 7 = 14
        assertEquals(List.of("MS-001 B 4 0/1 0", "MS-001 A 4 14/1 140"), EffectOrderJobTest.preview(run(seed, "preview")));
    }

    /** The J23 seed with the BOMs as the search reads them: P1 with C1 (3, now jump level) and C2; C1's BOM with C3 x6. */
    static JSONObject jumpSeed() throws Exception {
        JSONObject seed = seed("j23_ecoeffectorder.json");
        JSONObject ents = seed.getJSONObject("entities");
        // The expand config and the second BOM are taken from EffectOrderExpandTest's seed.
        JSONObject boms = JSONObject.parseObject(EffectOrderExpandTest.SEED).getJSONObject("entities");
        ents.put("mpdm_bomexpandconfig", boms.get("mpdm_bomexpandconfig"));
        record(seed, "mpdm_transactproduct", 21).put("bomexpandconfig",
                boms.getJSONArray("mpdm_transactproduct").getJSONObject(0).get("bomexpandconfig"));
        // BOM 500 gets type 61 and zero configured code, aux property, version and replace number.
        record(seed, "pdm_mftbom", 500).fluentPut("type", 61).fluentPut("configuredcode", 0)
                .fluentPut("auxproperty", 0).fluentPut("version", 0).put("replaceno", 0);
        JSONObject entryFields = JSONObject.parseObject("{" + EffectOrderExpandTest.ENTRY + "}");
        for (Object r : record(seed, "pdm_mftbom", 500).getJSONArray("entry")) {
            // putIfAbsent only fills the fields that a BOM 500 row does not already have, so the
            // seeded values stay.
            entryFields.forEach(((JSONObject) r)::putIfAbsent);
        }
        // The second BOM of that seed is given material 2, so it becomes C1's own BOM.
        ents.getJSONArray("pdm_mftbom").add(boms.getJSONArray("pdm_mftbom").getJSONObject(1)
                .fluentPut("materialid", ref("bd_material", 2)));
        ents.getJSONArray("bd_material").add(JSONObject.parseObject("{\"id\": 4, \"number\": \"C3\"}"));
        ents.getJSONArray("bd_materialmftinfo").add(new JSONObject().fluentPut("id", 14).fluentPut("masterid", ref("bd_material", 4))
                .fluentPut("createorg", ref("bos_org", 100)).fluentPut("mftunit", ref("bd_measureunits", 1)));
        // Change row 8002 is marked as jump level.
        row(seed, "pdm_ecobom", 800, "entry", 8002).put("entryisjumplevel", true);
        // C1 now has a BOM of its own (S1, any version): made, not bought
        row(seed, "pdm_mftbom", 500, "entry", 5003).fluentPut("entryisjumplevel", true).fluentPut("entrymaterialattr", "10030")
                .put("entryversion", 0);
        return seed;
    }

    public static JSONObject ref(String entity, long id) {
        // Builds the reference object the seed uses for links to other records: the entity name
        // under _entity, plus the id.
        return new JSONObject().fluentPut("_entity", entity).fluentPut("id", id);
    }

    @Test
    void componentTurnedJumpLevelBringsItsOwnComponentsPerProduct() throws Exception {
        // C3 comes in per P1: 3 x 6
        assertEquals(List.of("MS-001 A 2 3/1 30", "MS-001 C 2 18/1 180", "MS-001 C 3 1/2 5", "OS-001 A 2 3/1 12",
                "OS-001 C 2 18/1 72", "OS-001 C 3 1/2 2"), EffectOrderJobTest.preview(run(jumpSeed(), "preview")));
    }

    @Test
    void existingComponentsBelowAJumpLevelLineFollowItsNewUsage() throws Exception {
        JSONObject seed = jumpSeed();
        // Change row 8001 and BOM row 5001 turn jump level too, as does the first stock entry.
        row(seed, "pdm_ecobom", 800, "entry", 8001).put("entryisjumplevel", true);
        row(seed, "pdm_mftbom", 500, "entry", 5001).put("entryisjumplevel", true);
        JSONObject c1 = stockEntry(seed, "pom_mftstock", 600).fluentPut("isjumplevel", true);
        // MS-001 already has C3 at 12 (2 x 6) below C1
        record(seed, "pom_mftstock", 600).getJSONArray("stockentry").add(((JSONObject) c1.clone()).fluentPut("id", 6002)
                .fluentPut("bomentryid", 5201).fluentPut("pstockentryid", 6001).fluentPut("isjumplevel", false)
                .fluentPut("qtynumerator", 12).fluentPut("demandqty", 120).fluentPut("materialid", ref("bd_materialmftinfo", 14))
                .fluentPut("materielmasterid", ref("bd_material", 4)).fluentPut("childbomid", ref("pdm_mftbom", 520)));
        // Both change rows are passed, so both lines are recomputed.
        seed.getJSONObject("args").put("ecoBomEntryIds", List.of(8001, 8002));
        // The existing C3 line of MS-001 is edited to 18 as an A line, while OS-001 still gets C3
        // as a new C line.
        assertEquals(List.of("MS-001 A 2 3/1 30", "MS-001 A 2 18/1 180", "OS-001 A 2 3/1 12", "OS-001 C 2 18/1 72"),
                EffectOrderJobTest.preview(run(seed, "preview")));
    }
}
