/*
 * Checks the rules behind the forward expansion J12, the where-used search J13, the batch job J14
 * and BOMReportFromProConfigBusiness. Each case loads a seed, edits its args or entities in place
 * through run, bom and entry, and compares the rows of one show type as "child:usage" strings from
 * BomSearchJobsTest.usage. The expected usages are worked from the demand and the entries'
 * numerator/denominator ratios, as the inline comments trace. Because run changes the seed's args,
 * a seed reused for a second run keeps every arg set by the first.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static example.Start.seed;
import static kd.mmc.pdm.business.mftbom.bomsearch.BomSearchJobsTest.usage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;

/** The rules the BOM searches rest on: usage roll-up, version/replace/workstation choices, show types, loop guard, errors. */
class BomSearchRulesTest {

    /** Runs J12 (or J13) on its seed with the args changed, for one show type. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> run(String job, JSONObject seed, String showType, Object... kv) throws Exception {
        // Changes the seed's args in place, so every edit stays on the JSONObject the caller
        // holds.
        JSONObject args = seed.getJSONObject("args");
        args.put("showtypes", Arrays.asList(showType));
        args.remove("fields");
        // kv holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // missing value.
        for (int i = 0; i < kv.length; i += 2) {
            args.put((String) kv[i], kv[i + 1]);
        }
        // The job returns a map keyed by show type; only the one asked for is read.
        return (List<Map<String, Object>>) ((Map<String, Object>) Start.run(job, seed)).get(showType);
    }

    private static JSONObject bom(JSONObject seed, long bomId) {
        // findFirst().get() throws NoSuchElementException when no BOM in the seed has that id.
        return (JSONObject) seed.getJSONObject("entities").getJSONArray("pdm_mftbom").stream()
            .filter(b -> ((JSONObject) b).getLongValue("id") == bomId).findFirst().get();
    }

    private static JSONObject entry(JSONObject seed, long bomId, long entryId) {
        return (JSONObject) bom(seed, bomId).getJSONArray("entry").stream()
            .filter(e -> ((JSONObject) e).getLongValue("id") == entryId).findFirst().get();
    }

    /**
     * Sorts the space-separated items so rows can be compared regardless of order.
     */
    private static String sorted(String usage) {
        return Arrays.stream(usage.split(" ")).sorted().collect(Collectors.joining(" "));
    }

    @Test
    void usageRollsUpAcrossLevelsWithBatchRangesAndFixedEntries() throws Exception {
        // demand 30: M2 60, M4 180, M7 90, M8 180; M5 under M2: 60 falls in the step range 50-1000 -> 30/1;
        // M3 15, M5 2/1 -> 30, M6 fixed 4 whatever the demand
        assertEquals("2:60 4:180 7:90 8:180 5:30 3:15 5:30 6:4",
            usage(run("J12", seed("j12_forward.json"), "A", "demandcount", 30), "entrymaterialId"));
    }

    @Test
    void quantityTypeCWithoutConfigurationRowsTakesItsOwnRatio() throws Exception {
        // no batch ranges for M5 under M2 (type C, 1/4): 20 * 1/4 -> 5
        JSONObject seed = seed("j12_forward.json");
        // Removing the whole t_pdm_mftbomqtyentry table takes away every batch range, not just the
        // one for M5.
        seed.getJSONObject("tables").remove("t_pdm_mftbomqtyentry");
        // Only the M5 row under M2 changes, from 10 to 5; all other rows match the default run.
        assertEquals("2:20 4:60 7:30 8:60 5:5 3:5 5:10 6:4", usage(run("J12", seed, "A"), "entrymaterialId"));
    }

    @Test
    void replaceNoAndEntryVersionChooseTheChildBom() throws Exception {
        // replace number 70 takes BOM-M3-R70 (M10 36/1 -> 180, M6 1/1 -> 5) instead of BOM-M3
        assertEquals("2:20 4:60 7:30 8:60 5:10 3:5 10:180 6:5",
            usage(run("J12", seed("j12_forward.json"), "A", "insteadnumid", 70), "entrymaterialId"));
        // an entry asking for a version not in effect at the search date ends the expansion there
        JSONObject seed = seed("j12_forward.json");
        // Entry 1001 of BOM 100 is made to ask for version 51.
        entry(seed, 100, 1001).put("entryversion", 51);
        // M2 and the M3 branch stay, but every row that was below M2 is gone.
        assertEquals("2:20 3:5 5:10 6:4", usage(run("J12", seed, "A"), "entrymaterialId"));
    }

    @Test
    void workstationsSplitChildrenOrCarryTheMaterialPath() throws Exception {
        // Maps work center 501 to the stations 601 and 602 it may use.
        JSONObject centers = JSON.parseObject("{\"501\": [601, 602]}");
        List<Map<String, Object>> rows = run("J12", seed("j12_forward.json"), "A", "workcenters", centers);
        // M4 (entry 2001) splits over stations 601/602: station usage 1 and 2 times 20/10; center 502 is not chosen
        assertEquals("601:2 602:4", rows.stream().filter(r -> Long.valueOf(4L).equals(r.get("entrymaterialId")))
            .map(r -> r.get("workstation") + ":" + r.get("workentryqty")).sorted().collect(Collectors.joining(" ")));
        // The split adds rows, raising the count from the eight of the default run to 11.
        assertEquals(11, rows.size());
        JSONObject seed = seed("j12_forward.json");
        // With BOM_NewWorkStationMode on, each row instead carries longmaterialids, the ids from
        // root M1 down to the row joined by "%", e.g. 1%2%4%7 for M7 under M4 under M2.
        seed.put("params", JSON.parseObject("{\"BOM_NewWorkStationMode\": \"true\"}"));
        assertEquals("1%2 1%2%4 1%2%4%7 1%2%4%8 1%2%5 1%3 1%3%5 1%3%6", run("J12", seed, "A").stream()
            .map(r -> (String) r.get("longmaterialids")).collect(Collectors.joining(" ")));
    }

    @Test
    void showTypesSumOrKeepTheLastLevelAndWhereUsedGoesByFeatureType() throws Exception {
        JSONObject seed = seed("j12_forward.json");
        entry(seed, 200, 2002).put("entryqtytype", "A"); // M5 under M2: 20 * 1/4 = 5, now summed with 10 under M3
        // Show type B sums the same child across branches and lists materials in ascending order,
        // giving one M5 row of 15.
        assertEquals("2:20 3:5 4:60 5:15 6:4 7:30 8:60", usage(run("J12", seed, "B"), "entrymaterialId"));
        // isshowlast keeps only the last-level materials 5, 6, 7 and 8; the text is sorted since
        // their order is not part of the rule.
        assertEquals("5:15 6:4 7:30 8:60", sorted(usage(run("J12", seed, "B", "isshowlast", true), "entrymaterialId")));
        // where-used by feature type only: the rows come through entries of that feature type
        assertEquals("11:3", usage(run("J13", seed("j13_whereused.json"), "A", "materialid", 0, "featuretypeid", 80),
            "materialId"));
    }

    @Test
    void loopGuardStopsABomThatContainsItself() throws Exception {
        // The same self-reference is tried on the forward and the where-used search, each with a
        // fresh seed.
        for (String job : new String[] {"J12", "J13"}) {
            JSONObject seed = seed(job.equals("J12") ? "j12_forward.json" : "j13_whereused.json");
            // Copies entry 4001 of BOM 400 as the template for the new entry.
            JSONObject self = (JSONObject) entry(seed, 400, 4001).clone();
            // A new id and seq keep the copy apart from the existing entries.
            self.put("id", 4003);
            self.put("seq", 3);
            // Sets both the material object and its plain id to M4.
            self.put("entrymaterial", JSON.parseObject("{\"_entity\": \"bd_material\", \"id\": 4}"));
            self.put("entrymaterialid", 4);
            bom(seed, 400).getJSONArray("entry").add(self); // M4 holds M4
            // Start.run reaches the job reflectively, so the business exception arrives wrapped in
            // InvocationTargetException; J12 starts from M1 and J13 from M7.
            Exception e = assertThrows(InvocationTargetException.class,
                () -> run(job, seed, "A", "materialid", job.equals("J12") ? 1 : 7));
            // The cause's message must name the looping material; the job name goes into the
            // failure text.
            assertTrue(e.getCause().getMessage().contains("M4"), job + ": " + e.getCause());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchReportsEmptyResults() throws Exception {
        JSONObject seed = seed("j14_batch.json");
        // M8 has no BOM of its own, M1 is used in no BOM
        seed.getJSONObject("args").getJSONArray("runs").getJSONObject(0).getJSONObject("params").put("materialid", 8);
        seed.getJSONObject("args").getJSONArray("runs").getJSONObject(1).getJSONObject("params").put("materialid", 1);
        // J14 returns one entry per run, in the order of args.runs.
        List<Map<String, Object>> out = (List<Map<String, Object>>) Start.run("J14", seed);
        JSONObject fwd = (JSONObject) out.get(0).get("result");
        // Even an empty result keeps the run's uuid fwd-1, while cacheid is the empty string.
        assertEquals("展开结果为空。|fwd-1|", fwd.getString("message") + "|" + fwd.getString("uuid") + "|" + fwd.getString("cacheid"));
        // The where-used run reports its own empty-result message.
        assertEquals("反查结果为空。", ((JSONObject) out.get(1).get("result")).getString("message"));
    }

    @Test
    void reportFromConfigurationIgnoresOnlyAMissingBom() {
        // Two string columns are enough here, since no case produces rows.
        RowMeta meta = new RowMeta(new Field[] {new Field("level", DataType.StringType), new Field("randomId", DataType.StringType)});
        // The response as a whole succeeds, but the entry for configuration code 7 failed with an
        // error message.
        JSONObject failed = JSON.parseObject("{\"status\": \"success\", \"data\": {\"7\": {\"status\": \"failed\", "
            + "\"errorMsg\": \"物料M1不存在审核且可用的BOM。\"}}}");
        failed.getJSONObject("data").getJSONObject("7").put("StackTrace", new StackTraceElement[0]);
        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness("");
        // With the fourth argument false the failure is swallowed and an empty result comes back.
        assertTrue(business.parseToDataSetFromJson(meta, failed, 7L, false).isEmpty());
        // The three-argument form throws KDBizException carrying the errorMsg text unchanged.
        KDBizException e = assertThrows(KDBizException.class, () -> business.parseToDataSetFromJson(meta, failed, 7L));
        assertEquals("物料M1不存在审核且可用的BOM。", e.getMessage());
        assertTrue(business.parseToDataSetFromJson(meta, failed, 8L).isEmpty()); // another config code: no rows
    }
}
