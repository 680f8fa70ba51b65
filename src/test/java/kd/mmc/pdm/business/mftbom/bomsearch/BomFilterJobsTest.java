package kd.mmc.pdm.business.mftbom.bomsearch;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import example.Start;

/** One run per job J15, J16, J18, J19 through the start with its seed file. */
class BomFilterJobsTest {

    @Test
    @SuppressWarnings("unchecked")
    void j15FiltersTheRowsByTheExpansionConfig() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J15", seed("j15_expandconfig.json"));
        // The config for key A is compared as JSON text, so key order and number types must stay
        // as they are.
        assertEquals("{\"1\":11,\"2\":10}", JSON.toJSONString(((Map<String, Object>) out.get("config")).get("A")));
        // Several outputs are joined into one string so that a single assert covers them.
        assertEquals("true [10, 11] {1=A, 2=B}", out.get("bynumber") + " " + out.get("typesA") + " " + out.get("purposes"));
        // M1 (purpose A): ENG (11) comes before PRD (10)
        assertEquals("[1001, 1002, 1031]", out.get("priority").toString());
        // replace no 70 exact; 71 falls back to the rows without one; wbs 5 exact
        assertEquals("[1002] [1001, 1011, 1022, 1031] [1011, 1031]",
            out.get("replaceno") + " " + out.get("replaceno_unmatched") + " " + out.get("wbs"));
        // group G1's main entry ended 2024-12-31: its replacement row goes
        assertEquals("[1001, 1011, 1022, 1031]", out.get("replacegroup").toString());
        // version 51 expired, 53 newest for M1, wbs 5 wins over 0; the scheme's config keeps PRD rows only
        assertEquals("[1022, 1031] [1022]", out.get("back") + " " + out.get("back_byplan"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j16KeepsTheRowsOfTheVersionInEffect() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J16", seed("j16_versionfilter.json"));
        // at 2025-09-01: 61 (from 2025-03-01) is the latest of 60/61; 62 expired, 64 not audited
        assertEquals("61 [2, 3] [1] []", out.get("lastversion") + " " + out.get("latest") + " " + out.get("chosen 60")
            + " " + out.get("chosen 62"));
        assertEquals("{\"60\":true,\"62\":false}", JSON.toJSONString(out.get("entryversions")));
        assertEquals("[60, 61, 70] 61 {\"1\":[61,60],\"2\":[70]}",
            out.get("enabled") + " " + out.get("lastversion_enabled") + " " + JSON.toJSONString(out.get("newest")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j18BuildsTheColumnsOfEachSide() throws Exception {
        Map<String, Map<String, Object>> out = (Map<String, Map<String, Object>>) Start.run("J18", seed("j18_comparefields.json"));
        // The right side ("no=1") aliases its suffix-1 columns to the plain names, splits
        // commonused into left and right, and takes isAdapt from the left material.
        String right = out.get("no=1").get("select").toString();
        assertEquals("[bomlevel1 as bomlevel, entrymaterialId1 as entrymaterialId, entrymaterialattr1 as entrymaterialattr, "
            + "entryversion1 as entryversion, entryqtytype1 as entryqtytype, entryisreplace1 as entryisreplace, "
            + "commonused as commonusedleft, commonused1 as commonusedright, entrymaterialId as isAdapt, productMaterialId, "
            + "productMaterialId1, entryqty as entryqty, entryqty1 as entryqty, wbs as wbs, wbs1 as wbs]", right);
        // The left side has 12 default columns.
        assertEquals(12, ((java.util.List<String>) out.get("no=").get("default")).size());
        // The left side takes isAdapt from the right material, entrymaterialId1.
        assertEquals("entrymaterialId1 as isAdapt", ((java.util.List<String>) out.get("no=").get("select")).get(8));
    }

    @Test
    void j19ConvertsByTheRuleFound() throws Exception {
        JSONArray out = (JSONArray) Start.run("J19", seed("j19_unitconvert.json"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            // Each result adds "rule=rate;" in order; the backward rate 1/12 shows rounded to ten
            // places, 0.0833333333.
            sb.append(out.getJSONObject(i).getString("rule")).append('=').append(out.getJSONObject(i).getString("rate")).append(';');
        }
        // BOX->PCS 12/1; PCS->BOX backward 1/12; KG for M5 its own 40; M6's KG rule is not type 1
        assertEquals("common=12;common backward=0.0833333333;material=40;none=1;same unit=1;", sb.toString());
    }
}
