/*
 * Runs scenario J29 through Start.run on the seed j29_acttime.json, or on a copy edited in the
 * test, and compares the validation lines it returns, joined into one text, with the expected
 * messages. Each line names the kind of change row (bom, cop or route), the row id and a message,
 * which is empty when the row passes. In the seed as stored, the second row of each kind is past
 * its end date.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J29: implementation times of change rows against the BOM's and route's valid dates. */
class ActTimeValidataBusinessTest {

    /**
     * Start.run's result is cast to a list of maps with kind, row and message. One text line is
     * built per map in the order returned, so the assertion also checks the order of the rows.
     */
    @SuppressWarnings("unchecked")
    private static String messages(JSONObject seed) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> line : (List<Map<String, Object>>) Start.run("J29", seed)) {
            sb.append(line.get("kind")).append(' ').append(line.get("row")).append(": ").append(line.get("message")).append('\n');
        }
        return sb.toString();
    }

    /**
     * The second row of each kind fails because its implementation time 2026-12-15 is later than
     * the end date 2026-06-30; the first rows pass and give empty messages.
     */
    @Test
    void j29ReportsOnlyTheRowsPastTheStoredEndDate() throws Exception {
        assertEquals("bom 8001: \n"
            + "bom 8002: 工程变更单“ECN-029”下组件“12”的实施时间“2026-12-15 00:00:00”不能大于BOM分录行的失效时间“2026-06-30 00:00:00”。\n"
            + "cop 8101: \n"
            + "cop 8102: 工程变更单[ECN-029]下联副产品编码[M2]的实施时间[2026-12-15 00:00:00]不能大于BOM联副产品分录行的失效时间[2026-06-30 00:00:00]。\n"
            + "route 8201: \n"
            + "route 8202: 工程变更单“ECN-029”下工序信息分录的工序序列“1”、工序号“20”的实施时间“2026-12-15 00:00:00”不能大于工艺路线工序分录行的失效时间“2026-06-30 00:00:00”。\n",
            messages(seed("j29_acttime.json")));
    }

    @Test
    void beforeAuditTheRowsOwnDatesCountAndAfterRowsAreNotChecked() throws Exception {
        JSONObject seed = seed("j29_acttime.json");
        JSONObject entities = seed.getJSONObject("entities");
        entities.getJSONArray("pdm_bom_eco").getJSONObject(0).put("billstatus", "A");
        // only the row's own dates count (BOM row 5002 now ends in 2999, 8002 is still reported); 8001 starts before
        // its own valid date; 8102 becomes an after-change row, which is not checked
        entities.getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("entry").getJSONObject(0).put("acttime", "2025-12-01");
        entities.getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("copentry").getJSONObject(1).put("copentrymode", "C");
        entities.getJSONArray("pdm_mftbom").getJSONObject(0).getJSONArray("entry").getJSONObject(1).put("entryinvaliddate", "2999-12-31");
        // Unlike the baseline, the bom and route messages cite the row's before-change dates. The
        // 8001 message is the lower-bound kind, because 2025-12-01 is earlier than its start date
        // 2026-01-01.
        assertEquals("bom 8001: 工程变更单“ECN-029”下组件“11”的实施时间“2025-12-01 00:00:00”不能小于BOM分录行修改前生效时间“2026-01-01 00:00:00”。\n"
            + "bom 8002: 工程变更单“ECN-029”下组件“12”的实施时间“2026-12-15 00:00:00”不能大于BOM分录行修改前失效时间“2026-06-30 00:00:00”。\n"
            + "cop 8101: \ncop 8102: \nroute 8201: \n"
            + "route 8202: 工程变更单“ECN-029”下工序信息分录的工序序列“1”、工序号“20”的实施时间“2026-12-15 00:00:00”不能大于工艺路线工序分录行修改前失效时间“2026-06-30 00:00:00”。\n",
            messages(seed));
    }

    @Test
    void anAuditedStopRowWithoutAnEndDateIsValid() throws Exception {
        JSONObject seed = seed("j29_acttime.json");
        JSONObject entities = seed.getJSONObject("entities");
        // Each second row becomes a stop row (mode E) with its end date removed; fluentPut returns
        // the same JSONObject, so the remove can be chained.
        entities.getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("entry").getJSONObject(1).fluentPut("entrymode", "E").remove("entryinvaliddate");
        entities.getJSONArray("pdm_ecobom").getJSONObject(0).getJSONArray("copentry").getJSONObject(1).fluentPut("copentrymode", "E").remove("copentryinvaliddate");
        entities.getJSONArray("pdm_ecoroute").getJSONObject(0).getJSONArray("processentry").getJSONObject(1).fluentPut("entrymode", "E").remove("entryinvaliddate");
        // With the bill status left as in the seed, none of the six rows is reported, so a stop
        // row with no end date is not treated as past its end.
        assertEquals("bom 8001: \nbom 8002: \ncop 8101: \ncop 8102: \nroute 8201: \nroute 8202: \n", messages(seed));
    }
}
