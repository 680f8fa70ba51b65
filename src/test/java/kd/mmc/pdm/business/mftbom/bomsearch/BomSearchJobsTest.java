package kd.mmc.pdm.business.mftbom.bomsearch;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** One run per job J12, J13, J14, J17 through the start with its seed file. */
class BomSearchJobsTest {

    /** "child:usage" of each row, in row order (child = entrymaterialId, or materialId for where-used). */
    @SuppressWarnings("unchecked")
    static String usage(Object rows, String child) {
        // A missing child or usage prints as "null" rather than failing.
        return ((List<Map<String, Object>>) rows).stream().map(r -> r.get(child) + ":" + r.get("commonused"))
            .collect(Collectors.joining(" "));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j12ExpandsEveryLevelWithItsUsage() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J12", seed("j12_forward.json"));
        // demand 10: M2 2/1 -> 20, M4 3/1 -> 60, M7 1/2 -> 30, M8 -> 60, M5 batch range 0-50 1/2 -> 10;
        // M3 1/2 -> 5, M5 2/1 -> 10, M6 fixed 4; old version and replace BOM left out
        assertEquals("2:20 4:60 7:30 8:60 5:10 3:5 5:10 6:4", usage(out.get("A"), "entrymaterialId"));
        // B holds the same usages ordered by child material, and the two M5 rows stay apart.
        assertEquals("2:20 3:5 4:60 5:10 5:10 6:4 7:30 8:60", usage(out.get("B"), "entrymaterialId"));
        // D and E expand only the jump-level entry (M3)
        assertEquals("2:20 3:5 5:10 6:4", usage(out.get("D"), "entrymaterialId"));
        // E must match D row for row.
        assertEquals(usage(out.get("D"), "entrymaterialId"), usage(out.get("E"), "entrymaterialId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j13ListsEveryParentOfTheChild() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J13", seed("j13_whereused.json"));
        // These are the feature type 80 and the material info 95 that the where-used run found.
        assertEquals("[80]", JSON.toJSONString(out.get("featuretypes")));
        assertEquals("[95]", JSON.toJSONString(out.get("materialinfo")));
        // M5 is used by M11 (through feature type 80), M2 and M3; both lead up to M1
        assertEquals("11:3 2:0.5 1:1 3:2 1:1", usage(out.get("A"), "materialId"));
        assertEquals("3:2 2:0.5 11:3", usage(out.get("B"), "materialId"));
        assertEquals("1:2 11:3", usage(out.get("C"), "materialId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j14WritesTheResultAndCachesTheRows() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) Start.run("J14", seed("j14_batch.json"));
        Map<String, Object> fwd = out.get(0);
        // The cache key is the search name followed by the run's uuid.
        assertEquals("bombatchforwardsearch_fwd-1", fwd.get("key"));
        // An empty message marks a run that produced rows.
        assertEquals("", ((JSONObject) fwd.get("result")).getString("message"));
        assertEquals("2:20 4:60 7:30 8:60 5:10 3:5 5:10 6:4", usage(fwd.get("rows"), "entrymaterialId"));
        // Each row carries the root material M1.
        assertEquals(1L, ((List<Map<String, Object>>) fwd.get("rows")).get(0).get("rootmaterialid"));
        // The where-used run gives the same rows as J13's show type A.
        assertEquals("11:3 2:0.5 1:1 3:2 1:1", usage(out.get(1).get("rows"), "materialId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j17TurnsTheExpansionJsonIntoRows() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J17", seed("j17_report.json"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) out.get("rows");
        assertEquals("3:5 2:20 4:60", usage(rows, "entrymaterialId"));
        // Level strings mark depth with leading dashes, so "--2" is a second-level row.
        assertEquals("1 1 --2", rows.stream().map(r -> (String) r.get("level")).collect(Collectors.joining(" ")));
        assertEquals("c1-g1", rows.get(2).get("randomId"));
        // firstlevel keeps only the level 1 rows.
        assertEquals("3:5 2:20", usage(out.get("firstlevel"), "entrymaterialId"));
    }
}
