package kd.mmc.pdm.business.proconfig.proconfiglist;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/**
 * J8-J10 configuration BOM expansion over one bike: FRAME-S / FRAME-L chosen by SIZE rules, WHEEL
 * quantity set by an operation rule, the COLOR feature row resolved to a paint, SPOKE one level down.
 */
class ProductConfigListTest {

    /** "seq material qty route" per tree row of one configuration. */
    private static String rows(JSONObject conf) {
        // Expected strings are "seq material qty route" joined by ", ", e.g. "1.1 FRAME-S 2 r91".
        StringBuilder sb = new StringBuilder();
        JSONArray rows = conf.getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // Quantity loses trailing zeros (2.000 prints 2, 0.50 prints 0.5), and the route is
            // added only when its id is not 0, so a row without a route ends at its quantity.
            sb.append(i == 0 ? "" : ", ").append(r.get("entryseq")).append(' ').append(r.get("material"))
                .append(' ').append(r.getBigDecimal("entryqty").stripTrailingZeros().toPlainString())
                .append(r.getLongValue("routeId") == 0 ? "" : " r" + r.get("routeId"));
        }
        return sb.toString();
    }

    private static JSONObject data(String job, JSONObject seed) throws Exception {
        // J8 and J10 return an object whose "data" holds one configuration per code key ("501",
        // "502").
        return ((JSONObject) Start.run(job, seed)).getJSONObject("data");
    }

    @Test
    void j8ExpandsEachConfigurationByItsFeatureValues() throws Exception {
        JSONObject data = data("J8", seed("j8_configbom.json"));
        // SPOKE follows WHEEL at 36 per wheel: 4 × 36 = 144 here, 6 × 36 = 216 for 502.
        assertEquals("1 BIKE 0, 1.1 FRAME-S 2 r91, 1.3 WHEEL 4 r93, 1.3.1 SPOKE 144, 1.4 PAINT-RED 1 r92",
            rows(data.getJSONObject("501")));
        assertEquals("1 BIKE 0, 1.2 FRAME-L 2, 1.3 WHEEL 6 r93, 1.3.1 SPOKE 216, 1.4 PAINT-BLUE 1",
            rows(data.getJSONObject("502")));
    }

    /** An operation rule giving a numerator of 0 drops the row and all below it; one that does not fire keeps the BOM's. */
    @Test
    void operationRuleWithZeroQuantityDropsTheRow() throws Exception {
        JSONObject seed = seed("j8_configbom.json");
        // Index 2 of pdm_chararule is taken to be the WHEEL rule; reordering the seed breaks this
        // test.
        seed.getJSONObject("entities").getJSONArray("pdm_chararule").getJSONObject(2)
            .put("formula", "$SELF.WQTY = 0 if SIZE = 'S'");
        JSONObject data = data("J8", seed);
        // WHEEL 0 removes WHEEL and its SPOKE child under 501. 502 gets WHEEL 4 instead of J8's 6
        // because this rule no longer sets its quantity.
        assertEquals("1 BIKE 0, 1.1 FRAME-S 2 r91, 1.4 PAINT-RED 1 r92", rows(data.getJSONObject("501")));
        assertEquals("1 BIKE 0, 1.2 FRAME-L 2, 1.3 WHEEL 4 r93, 1.3.1 SPOKE 144, 1.4 PAINT-BLUE 1",
            rows(data.getJSONObject("502")));
    }

    /** Without an approved type-2 scheme, or without a super BOM, a code fails alone. */
    @Test
    void codesWithoutSchemeOrBomFailOneByOne() throws Exception {
        JSONObject seed = seed("j8_configbom.json");
        seed.getJSONObject("entities").getJSONArray("pdm_mftbom").getJSONObject(0).put("status", "A");
        // Each code fails on its own: only 501 is checked for the BOM error and only 502 for the
        // scheme error.
        assertEquals("物料“BIKE”不存在审核且可用的BOM。", data("J8", seed).getJSONObject("501").get("errorMsg"));
        // Reloaded so the BOM change above does not carry into the scheme case.
        seed = seed("j8_configbom.json");
        seed.getJSONObject("entities").getJSONArray("pdm_proconfigscheme").getJSONObject(0).put("enable", "0");
        assertEquals("不存在审核且可用的产品配置方案。", data("J8", seed).getJSONObject("502").get("errorMsg"));
    }

    /** Batch events carry the search time the returned cache keys name, so the keys find results. */
    @Test
    void j9BatchResultsLandInTheCacheUnderTheReturnedKeys() throws Exception {
        JSONObject out = (JSONObject) Start.run("J9", seed("j9_batchconfigbom.json"));
        JSONObject cached = out.getJSONObject("cached");
        assertEquals(2, cached.size());
        for (String key : cached.keySet()) {
            assertEquals(5, cached.getJSONObject(key).getJSONArray("rows").size(), key);
        }
        // The JSON text "[]" means clearing the cache leaves no keys behind.
        assertEquals("[]", out.getString("keysLeftAfterClear"));
        JSONObject seed = seed("j9_batchconfigbom.json");
        seed.getJSONObject("args").put("exactTime", true);
        cached = ((JSONObject) Start.run("J9", seed)).getJSONObject("cached");
        // These quantities are half of J8's for 502: WHEEL 3 against 6, SPOKE 3 × 36 = 108.
        assertEquals("1 BIKE 0, 1.2 FRAME-L 1, 1.3 WHEEL 3, 1.3.1 SPOKE 108, 1.4 PAINT-BLUE 0.5",
            rows(cached.getJSONObject(cached.keySet().stream().filter(k -> k.startsWith("502_")).findFirst().get())));
    }

    /** Work orders: pom mode counts one piece and does not expand rows that are not jump-level. */
    @Test
    void j10WorkOrderBomInPomMode() throws Exception {
        JSONObject data = data("J10", seed("j10_workorderbom.json"));
        // No SPOKE row appears because WHEEL is not jump-level. WHEEL 2 and 3 here compare with 4
        // and 6 in J8.
        assertEquals("1 BIKE 0, 1.1 FRAME-S 1, 1.3 WHEEL 2, 1.4 PAINT-RED 0.5", rows(data.getJSONObject("501")));
        assertEquals("1 BIKE 0, 1.2 FRAME-L 1, 1.3 WHEEL 3, 1.4 PAINT-BLUE 0.5", rows(data.getJSONObject("502")));
        JSONObject seed = seed("j10_workorderbom.json");
        // An unknown code makes the whole J10 run fail, not just one entry.
        seed.getJSONObject("args").getJSONObject("request").put("configCodeList", JSON.parseObject("{\"0\": \"96\"}"));
        assertEquals("failed", ((JSONObject) Start.run("J10", seed)).get("status"));
    }
}
