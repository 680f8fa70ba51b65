/*
 * Runs job J22, which builds a change bill and its change BOMs from a JSON argument, and checks
 * the returned result object and the records the run reports as saved. The run helper casts J22's
 * output to a map that holds "result" (status, data, msg) and "saved" (records by entity, as
 * maps). The rows helper flattens every saved change BOM row into one string so a whole outcome
 * compares in one assertion. The cases are a normal bill, the same bill with its product rows
 * reversed, a product row with version control D and no BOM, and three refused calls after which
 * nothing is saved.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J22: a change bill and its change BOMs made from JSON, and the ways a call is refused. */
class EcoChangeBillCreateBusinessTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(JSONObject seed) throws Exception {
        // Start.run returns Object, so the cast is unchecked; J22's output is expected to be a
        // map.
        return (Map<String, Object>) Start.run("J22", seed);
    }

    @Test
    @SuppressWarnings("unchecked")
    void j22SavesTheBillAndOneChangeBomPerProductRow() throws Exception {
        Map<String, Object> out = run(seed("j22_createbill.json"));
        JSONObject result = (JSONObject) out.get("result");
        assertEquals(true, result.get("status"));
        Map<String, List<Map<String, Object>>> saved = (Map<String, List<Map<String, Object>>>) out.get("saved");
        Map<String, Object> bill = saved.get("pdm_bom_eco").get(0);
        // The data field is a JSON string of its own, so it is parsed before its billno is
        // compared with the saved bill.
        assertEquals(JSON.parseObject(result.getString("data")).get("billno"), bill.get("billno"));
        assertEquals(2, saved.get("pdm_ecobom").size());
        // BOM-P1 gets one row of mode A; BOM-P2 gets two rows, one of mode B dated 2026-01-01 and
        // one of mode C dated 2026-12-15.
        assertEquals("BOM-P1:A M3 1 PCS 2026-12-15;BOM-P2:B M2 2 PCS 2026-01-01;BOM-P2:C M2 3 PCS 2026-12-15;", rows(out));
        // with the edit first, its before-change row still takes the BOM row's fields
        JSONObject seed = seed("j22_createbill.json");
        // Collections.reverse works in place on the seed's pentry array before the run, so the
        // product rows reach J22 in the opposite order.
        java.util.Collections.reverse(seed.getJSONObject("args").getJSONObject("bill").getJSONArray("pentry"));
        // The change BOMs come out in the reversed product row order, while the rows inside each
        // BOM, with their dates, stay the same.
        assertEquals("BOM-P2:B M2 2 PCS 2026-01-01;BOM-P2:C M2 3 PCS 2026-12-15;BOM-P1:A M3 1 PCS 2026-12-15;", rows(run(seed)));
    }

    @Test
    void anInitialVersionRowBuildsTheChangeBomOfABomNotMadeYet() throws Exception {
        JSONObject seed = seed("j22_createbill.json");
        com.alibaba.fastjson.JSONArray pentry = seed.getJSONObject("args").getJSONObject("bill").getJSONArray("pentry");
        // Removing index 1 leaves a single product row.
        pentry.remove(1);
        // Version control D and no pentrybom mean the row names no existing BOM.
        pentry.getJSONObject(0).fluentPut("entryversioncontrol", "D").remove("pentrybom");
        // Without bomentryseq the BOM row points at no row of an existing BOM either.
        pentry.getJSONObject(0).getJSONArray("bomentry").getJSONObject(0).remove("bomentryseq");
        Map<String, Object> out = run(seed);
        assertEquals(true, ((JSONObject) out.get("result")).get("status"));
        // The text before the colon is empty because the saved change BOM has no number.
        assertEquals(":A M3 1 PCS 2026-12-15;", rows(out));
    }

    /** Each saved change BOM row: BOM, mode, material, quantity, unit and valid date. */
    @SuppressWarnings("unchecked")
    private static String rows(Map<String, Object> out) {
        StringBuilder rows = new StringBuilder();
        // The outer loop follows the order of the saved change BOMs and the inner loop each one's
        // entry list, which is what lets the reversed-order test see the new order.
        for (Map<String, Object> ecoBom : ((Map<String, List<Map<String, Object>>>) out.get("saved")).get("pdm_ecobom")) {
            for (Map<String, Object> row : (List<Map<String, Object>>) ecoBom.get("entry")) {
                rows.append(ecoBom.get("number")).append(':').append(row.get("entrymode")).append(' ')
                    .append(((Map<String, Object>) row.get("entrymaterialid")).get("number")).append(' ')
                    .append(new java.math.BigDecimal(row.get("entryqty").toString()).stripTrailingZeros()).append(' ')
                    .append(((Map<String, Object>) row.get("entryunit")).get("number")).append(' ')
                    .append(new java.text.SimpleDateFormat("yyyy-MM-dd").format(row.get("entryvaliddate"))).append(';');
            }
        }
        return rows.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCallIsRefusedWithAMessageWhenTheUserHasNoRightOrTheDataIsWrong() throws Exception {
        JSONObject noRight = seed("j22_createbill.json");
        // With perm_userperm removed from the seeded entities, the user holds no right to add a
        // change bill.
        noRight.getJSONObject("entities").remove("perm_userperm");
        JSONObject badDate = seed("j22_createbill.json");
        // The first BOM row's valid date is given with slashes instead of the form the creator
        // parses.
        badDate.getJSONObject("args").getJSONObject("bill").getJSONArray("pentry").getJSONObject(0)
            .getJSONArray("bomentry").getJSONObject(0).put("entryvaliddate", "2026/12/15");
        // The expected messages follow the order of the seeds array below.
        String[] expected = {"当前用户“Li Lei”无新增工程变更单权限。", "传入参数中,字段:name 为必录。",
            "第“1行”BOM分录的生效时间为“2026/12/15”。日期“2026/12/15”格式转换错误。 M3;"};
        JSONObject[] seeds = {noRight, seed("j22_missingname.json"), badDate};
        for (int i = 0; i < seeds.length; i++) {
            Map<String, Object> out = run(seeds[i]);
            JSONObject result = (JSONObject) out.get("result");
            assertEquals(false, result.get("status"));
            assertEquals(expected[i], result.get("msg"));
            // The saved map still holds a pdm_bom_eco list after a refusal, but the list is empty.
            assertTrue(((Map<String, List<?>>) out.get("saved")).get("pdm_bom_eco").isEmpty());
        }
    }
}
