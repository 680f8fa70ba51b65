/*
 * Runs each estimate job, J31 to J35, once through Start.run on its own seed and checks the output
 * map. J31 starts the run, and its write-back rows appear under t_fmm_ecobomentry. J32 chains the
 * steps through to effect orders and the purge of old data. J33 lists the supply lines for each
 * changed entry, J34 runs the steps as batch tasks, and J35 writes end records and calls the end
 * plugin. result and line are shared with EstimateBranchTest.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** One run per job J31-J35 through the start with the job's seed. */
class EstimateJobsTest {

    /**
     * This is a linear search. equals compares against a boxed Long, so a row whose id is stored
     * as an Integer would not match; null is returned when nothing matches.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Map<String, Object> out, long ecoBomEntryId) {
        for (Object r : (List<Object>) out.get("pdm_ecoestimate_result")) {
            if (((Map<String, Object>) r).get("ecobomentryid").equals(ecoBomEntryId)) {
                return (Map<String, Object>) r;
            }
        }
        return null;
    }

    static String line(Map<String, Object> r) {
        // Acting time, used quantity and exception type, for example "2026-01-20 00:00:01 110 A".
        return r.get("afteracttime") + " " + r.get("afteruseqty") + " " + r.get("exceptiontype");
    }

    @SuppressWarnings("unchecked")
    @Test
    void j31StartsTheRunAndTheConfiguredStepsWriteBack() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J31", seed("j31_start.json"));
        Map<String, Object> runLog = (Map<String, Object>) out.get("runlog");
        // The run log must show runtype ECO, calstatus A and six recorded steps.
        assertEquals("ECO A 6", runLog.get("runtype") + " " + runLog.get("calstatus") + " " + ((List<?>) runLog.get("steps")).size());
        // 100 supplied, 60 + 50 demanded: runs short on the 20th; 200 against 80 keeps the first time
        assertEquals("2026-01-20 00:00:01 110 A", line(result(out, 3001)));
        // Worked case: 60 on the 15th fits in the 100 supplied, but adding 50 on the 20th gives
        // 110, which is more than 100. The time therefore moves to one second after the 20th, and
        // 110 is the used quantity. Row 3002 has 200 against 80, so it keeps 2026-01-10 and uses
        // 0.
        assertEquals("2026-01-10 00:00:00 0 A", line(result(out, 3002)));
        // the new time is past the change type's 0 days, so the row's estimate is done
        assertEquals("{fentryid=3001, facttime=2026-01-20 00:00:01, fvaliddate=2026-01-20 00:00:01, fusedqty=110, festimatestatus=C}",
                ((List<?>) out.get("t_fmm_ecobomentry")).get(0).toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void j32RunsTheChainDownToTheEffectOrders() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J32", seed("j32_chain.json"));
        List<String> steps = (List<String>) out.get("steps");
        // Step 4 is the order update and step 5 is the clean-up; both are checked by their message
        // text.
        assertTrue(steps.get(4).startsWith("EcoEstimateUpdateOrder: 成功生成组件清单变更数:“2”"), steps.get(4));
        assertEquals("EcoEstimateClearData: 已删除1条运算结果表数据。已删除1条运算日志表数据。", steps.get(5));
        // 30 supplied against 20 demanded on MO-001: the change keeps its time, before- and after-rows alike
        assertEquals("2026-03-01 00:00:00 0 A", line(result(out, 8001)));
        // 8001 is the before row and 8002 the after row, typed A and B; both keep 2026-03-01 and
        // use 0.
        assertEquals("2026-03-01 00:00:00 0 B", line(result(out, 8002)));
        // the write-back by SQL set the rows to C, and the end records read that through the change BOM
        assertEquals("[C1, C2]", ((Map<String, List<Map<String, Object>>>) out.get("saved")).get("pdm_ecnesendrecord").stream()
                .map(r -> r.get("materialnumber")).distinct().sorted().collect(java.util.stream.Collectors.toList()).toString());
        // Bill numbers count up per entity within the run, so two effect orders and one stock bill
        // of each kind are expected.
        assertEquals("{pdm_ecoeffectorderbill=[PDM_ECOEFFECTORDERBILL-000001, PDM_ECOEFFECTORDERBILL-000002],"
                + " pom_xmftstock=[POM_XMFTSTOCK-000001], om_xmftstock=[OM_XMFTSTOCK-000001]}", out.get("effect orders").toString());
        // keeping results -1 days purges this run's results too, by the createtime the save gave them
        JSONObject purge = seed("j32_chain.json");
        // A keep period of -1 days puts the cut-off in the future, so the second run deletes 4
        // results and 2 logs, against 1 and 1 on the first run, and leaves no result rows.
        purge.getJSONObject("params").put("ECNLogSaveDays", "-1");
        out = (Map<String, Object>) Start.run("J32", purge);
        assertEquals("EcoEstimateClearData: 已删除4条运算结果表数据。已删除2条运算日志表数据。", ((List<?>) out.get("steps")).get(5));
        assertTrue(((List<?>) out.get("pdm_ecoestimate_result")).isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    void j33MatchesTheChangedEntriesWithTheirSupply() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J33", seed("j33_effectrange.json"));
        // Row 3001 gets both PO-001 lines, in date order: 40 on the 5th and 30 on the 25th.
        assertEquals("[PO-001 2026-01-05 00:00:00 qty 40 use B, PO-001 2026-01-25 00:00:00 qty 30 use B]",
                result(out, 3001).get("entryentity").toString());
        // the zero quantity line of PO-001 is left out
        assertEquals("[PO-002 2026-01-09 00:00:00 qty 70 use B]", result(out, 3002).get("entryentity").toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void j34RunsTheStepsAsBatchTaskEvents() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J34", seed("j34_batch.json"));
        List<Map<String, Object>> runs = (List<Map<String, Object>>) out.get("runs");
        // The first run is split into three batch tasks and the second into two.
        assertEquals(3, ((List<?>) runs.get(0).get("batchtasks")).size());
        assertEquals(2, ((List<?>) runs.get(1).get("batchtasks")).size());
        assertTrue(((List<?>) runs.get(0).get("steps")).get(4).toString().contains("成功生成组件清单变更数:“2”"));
        assertEquals("2026-03-01 00:00:00 0 A", line(result(out, 8001)));
        // Row 3011 comes from the effect-range part and must list two supply lines.
        assertEquals(2, ((List<?>) result(out, 3011).get("entryentity")).size());
    }

    @SuppressWarnings("unchecked")
    @Test
    void j35RecordsEndedEntriesAndCallsTheEndPlugin() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J35", seed("j35_esend.json"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) out.get("pdm_ecnesendrecord");
        // Both entries are recorded with deal status B, in the order ECN-001 then ECN-002.
        assertEquals("ECN-001 M-A B, ECN-002 M-C B", records.get(0).get("billno") + " " + records.get(0).get("materialnumber")
                + " " + records.get(0).get("dealstatus") + ", " + records.get(1).get("billno") + " "
                + records.get(1).get("materialnumber") + " " + records.get(1).get("dealstatus"));
        // The plugin reports that it dealt with 2 records, against 0 when the switch is off in
        // EstimateBranchTest.
        assertEquals("2 record(s) dealt with: [M-A, M-C]", out.get("plugin"));
    }
}
