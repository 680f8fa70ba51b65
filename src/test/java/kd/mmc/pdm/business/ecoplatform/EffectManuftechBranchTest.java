/*
 * Varies the J24 seed one thing at a time and compares the preview lines of the manufacturing
 * process change. The preview helper sets the method to preview, runs J24 and renders the output
 * through EffectManuftechJobTest.preview. The operation helper picks the first operation row of a
 * seeded sfc_manftech record through EffectOrderBranchTest.record, so each test edits the seed
 * JSON before running it.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** The rules J24 rests on, each on the J24 seed with one thing changed. */
class EffectManuftechBranchTest {

    @SuppressWarnings("unchecked")
    static List<String> preview(JSONObject seed) throws Exception {
        // put changes the seed passed in, so each test starts from a fresh seed.
        seed.getJSONObject("args").put("method", "preview");
        return EffectManuftechJobTest.preview((Map<String, Object>) Start.run("J24", seed));
    }

    static JSONObject operation(JSONObject seed, long techId) {
        return EffectOrderBranchTest.record(seed, "sfc_manftech", techId).getJSONArray("oprentryentity").getJSONObject(0);
    }

    @Test
    void removedOperationIsDisabledExceptWhereAlreadyInvalid() throws Exception {
        JSONObject seed = seed("j24_ecoeffectmanuftech.json");
        // Route row 8101 is set to mode E, the first operation of tech 301 is marked invalid, and
        // only 8101 is passed on.
        EffectOrderBranchTest.row(seed, "pdm_ecoroute", 810, "processentry", 8101).put("entrymode", "E");
        operation(seed, 301).put("oprinvalid", true);
        seed.getJSONObject("args").put("ecoRouteEntryIds", List.of(8101));
        // Only OP-001 gets a C line; its after operation number is empty, hence the double space,
        // and its after work centre is 0.
        assertEquals(List.of("OP-001 C  31>0 10"), preview(seed));
    }

    @Test
    void addsFollowThePlannedStartAndEditsTheOperationStart() throws Exception {
        JSONObject seed = seed("j24_ecoeffectmanuftech.json");
        // Moving tech 301's planned start and tech 300's operation start leaves just one edit line
        // and one add line.
        EffectOrderBranchTest.record(seed, "sfc_manftech", 301).put("planstarttime", "2026-02-27");
        operation(seed, 300).put("oprplanbegintime", "2026-02-27");
        assertEquals(List.of("OP-002 B 0010 31>32 12", "OP-001 A 0030 0>33 10"), preview(seed));
    }

    @Test
    void pendingOperationChangeBillKeepsTheOperationOutOfTheEdit() throws Exception {
        JSONObject seed = seed("j24_ecoeffectmanuftech.json");
        // The raw tables hold a pending operation change bill (status B) with an A row for
        // operation 3001 of tech 300, which drops OP-001's lines from the result.
        seed.put("tables", JSONObject.parseObject("{\"t_sfc_xmftorderentry_m\": [{\"fid\": 1, \"fbillno\": \"XT-OLD\", \"fbillstatus\": \"B\"}],"
                + "\"t_sfc_xmanftechentry\": [{\"fentryid\": 11, \"fid\": 1, \"foprentryid\": 3001, \"foprmanftechid\": 300,"
                + " \"foprsourceentryid\": \"7002\", \"foprchangetype\": \"A\"}]}"));
        assertEquals(List.of("OP-002 B 0010 31>32 12", "OP-002 A 0030 0>33 6"), preview(seed));
    }
}
