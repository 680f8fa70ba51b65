/*
 * Tests the estimate's branch rules by loading the J31 seed, changing one part of it per case, and
 * reading the rows of pdm_ecoestimate_result that the run returns. balance builds the most common
 * case: it patches the two change BOM rows, applies an optional edit to the entities, and replaces
 * the run arguments so that J32 runs only the supply, demand and balance steps. Other tests run
 * J31, J32, J33 or J35 directly on their own seeds and check the mutex, status days, write-back,
 * batch errors, data source matching and the end-record switch. result and line come from
 * EstimateJobsTest, and record, row and ref come from EffectOrderBranchTest.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import static kd.mmc.pdm.business.ecoplatform.estimate.EstimateJobsTest.line;
import static kd.mmc.pdm.business.ecoplatform.estimate.EstimateJobsTest.result;
import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.mmc.pdm.business.ecoplatform.EffectOrderBranchTest;
import kd.bos.form.operate.MutexHelper;

/**
 * The rules the estimate rests on, on the J31 seed changed per case: supply against demand, the
 * exceptions of the supply step (groups, reference numbers, missing BOM data, duplicates), the
 * write-back of exceptions, the effect-range data source match and the estimate-ended switch.
 */
class EstimateBranchTest {

    /**
     * Package prefix; each step class name is appended to it to give the fully qualified names
     * listed in args.steps.
     */
    private static final String STEP = "kd.mmc.pdm.business.ecoplatform.estimate.step.";

    /** The J31 seed run through supply, demand and balance only; change BOM rows 3001 / 3002 set as given. */
    private static Map<String, Object> balance(String row3001, String row3002) throws Exception {
        // A no-op consumer leaves the entities as seeded apart from the two patched rows.
        return balance(row3001, row3002, seed -> { });
    }

    /**
     * The order matters: the rows are patched first, then the extra edit is applied, and the args
     * are replaced last, so the extra edit cannot change the step list. putAll merges, so "{}"
     * keeps a row as seeded and given keys overwrite only themselves.
     */
    private static Map<String, Object> balance(String row3001, String row3002, Consumer<JSONObject> more) throws Exception {
        JSONObject seed = seed("j31_start.json");
        JSONArray rows = EffectOrderBranchTest.record(seed, "pdm_ecobom", 2001).getJSONArray("entry");
        rows.getJSONObject(0).putAll(JSON.parseObject(row3001));
        rows.getJSONObject(1).putAll(JSON.parseObject(row3002));
        more.accept(seed.getJSONObject("entities"));
        // The args are replaced as a whole, so only these three steps run, in this order, and no
        // write-back or later step takes part.
        seed.put("args", JSON.parseObject("{\"schemeId\": 901, \"runtype\": \"ECO\", \"steps\": [\"" + STEP + "EcoEstimateGetSupplyData\", \""
                + STEP + "EcoEstimateGetRequireData\", \"" + STEP + "EcoEstimateSRBalance\"]}"));
        return castMap(Start.run("J32", seed));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        // Start.run returns Object, so this cast exists only to keep the unchecked warning in one
        // place.
        return (Map<String, Object>) o;
    }

    /**
     * result returns null when no row has that id, so a missing row shows up here as a
     * NullPointerException.
     */
    private static String info(Map<String, Object> out, long id) {
        return (String) result(out, id).get("exceptioninfo");
    }

    @Test
    void aSchemeInUseIsRefusedAndAFailedStartFreesIt() throws Exception {
        // The mutex on scheme 901 is taken before the start, so J31 must refuse; Start.run reports
        // the failure wrapped in an InvocationTargetException, and the cause's text names the plan
        // PP-01.
        MutexHelper.require("pdm_planprogram_eco", "901", "releasemutex", true, null);
        InvocationTargetException held = assertThrows(InvocationTargetException.class, () -> Start.run("J31", seed("j31_start.json")));
        assertTrue(held.getCause().getMessage().contains("PP-01"), held.getCause().getMessage());
        MutexHelper.release("pdm_planprogram_eco", "releasemutex", "901");
        JSONObject seed = seed("j31_start.json");
        seed.getJSONObject("entities").getJSONArray("mrp_calplanconfig").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).put("runtype", "pdm_ecoeffectrange_exec");
        // The start fails on the changed run type; the plain run that follows must pass, which
        // shows that the failed start left scheme 901 free.
        assertThrows(InvocationTargetException.class, () -> Start.run("J31", seed));
        Start.run("J31", seed("j31_start.json"));
    }

    @Test
    void dynamicShiftingTakesTheLastCoveredDemandAndNothingToCoverKeepsTheSupplyDate() throws Exception {
        // Worked case: 100 supplied against 60 on the 15th and 50 on the 20th. The 60 fits, but
        // 110 does not, so dynamic shifting moves the change to one second after the 15th, with 60
        // used. Row 3002 gets tranqty 0, so it has nothing to cover.
        Map<String, Object> out = balance("{}", "{\"tranqty\": 0}",
                e -> e.getJSONArray("pdm_planprogram_eco").getJSONObject(0).put("shiftingtype", "A"));
        // 100 against 60 (15th) + 50 (20th): with dynamic shifting the change follows the 15th
        assertEquals("2026-01-15 00:00:01 60 A", line(result(out, 3001)));
        // With nothing to cover, the row keeps the supply date 2026-01-10 and uses 0.
        assertEquals("2026-01-10 00:00:00 0 A", line(result(out, 3002)));
    }

    @Test
    void sameMaterialTwiceIsDeduplicatedOrRejectedWhenTheQuantitiesDiffer() throws Exception {
        // Row 3002 gets material 11 and quantity 100; equal quantities make it a duplicate, which
        // is counted in the first step's message, and it is typed B, while 3001 stays A.
        Map<String, Object> same = balance("{}", "{\"entrymaterialid\": {\"_entity\": \"bd_material\", \"id\": 11}, \"tranqty\": 100}");
        assertTrue(((List<?>) same.get("steps")).get(0).toString().endsWith("重复“1”条。"));
        assertEquals("A B", result(same, 3001).get("exceptiontype") + " " + result(same, 3002).get("exceptiontype"));
        // Same material, but 3002 keeps its own quantity, so its text lists both values, 100 and
        // 200.
        Map<String, Object> differ = balance("{}", "{\"entrymaterialid\": {\"_entity\": \"bd_material\", \"id\": 11}}");
        assertTrue(info(differ, 3002).contains("待消耗数量不一样（100、200）"), info(differ, 3002));
    }

    @Test
    void aDuplicateWithoutBomDataStaysAnException() throws Exception {
        // This is the duplicate case again, but with BOM entry 6099, which has no BOM data; 3002
        // then gets type C instead of B.
        Map<String, Object> out = balance("{}", "{\"entrymaterialid\": {\"_entity\": \"bd_material\", \"id\": 11}, \"tranqty\": 100, \"bomentry\": 6099}");
        assertEquals("A C", result(out, 3001).get("exceptiontype") + " " + result(out, 3002).get("exceptiontype"));
    }

    @Test
    void anEntryWithoutBomDataIsNotEstimated() throws Exception {
        // Only row 3001 loses its BOM data, so its text names the change bill, the component and
        // the BOM, and row 3002 stays A.
        Map<String, Object> out = balance("{\"bomentry\": 6099}", "{}");
        assertEquals(" 1、工程变更单ECN-001的组件分录中（行标识为“新增”），组件编码M-A对应的BOM维护数据（BOM-P1）不存在。", info(out, 3001));
        assertEquals("A", result(out, 3002).get("exceptiontype"));
    }

    @Test
    void groupAndReferenceErrorsSpreadWithTheirText() throws Exception {
        // group G1: 3002 has a reference number without a key row; the error reaches 3001, read before it
        Map<String, Object> group = balance("{\"entrygroupno\": \"G1\", \"groupkey\": true}", "{\"entrygroupno\": \"G1\", \"entryrefno\": \"R1\"}");
        // Row 3002 fails on its own reference number; row 3001, in the same group, gets a text
        // that wraps 3002's text in parentheses.
        assertEquals(" 1、关联实施号（R1）不存在关联主键数据。", info(group, 3002));
        assertEquals(" 1、同组(成组号)存在数据不满足评估要求（关联实施号（R1）不存在关联主键数据。），不进行评估。", info(group, 3001));
        // reference R1: 3002 in a group without key row; the error reaches 3001 through the reference
        Map<String, Object> ref = balance("{\"entryrefno\": \"R1\", \"refkey\": true}", "{\"entryrefno\": \"R1\", \"entrygroupno\": \"G1\"}");
        // The failure now comes through the reference number: 3002 has a group without a group key
        // row, and that text reaches 3001 wrapped in the same way.
        assertEquals(" 1、同组(关联实施号)存在数据不满足评估要求（没有成组主键数据。），不进行评估。", info(ref, 3001));
        // the same without change bill row ids in the supply data
        Map<String, Object> noRow = balance("{\"entrygroupno\": \"G1\", \"groupkey\": true}", "{\"entrygroupno\": \"G1\", \"entryrefno\": \"R1\"}",
                e -> e.getJSONArray("mrp_billfieldtransfer").getJSONObject(0).getJSONArray("entryentity").remove(6));
        // Index 6 of the field transfer entries is removed, which per the test drops the change
        // bill row ids from the supply data; the group error must still read exactly as in the
        // first case.
        assertEquals(info(group, 3001), info(noRow, 3001));
        // the reference key row has a break point: the other row is told once
        Map<String, Object> once = balance("{\"entryrefno\": \"R1\", \"refkey\": true, \"iscanestimate\": false}", "{\"entryrefno\": \"R1\"}");
        // The key row's own break point text appears once, nested a single time inside 3002's
        // text.
        assertEquals(" 1、同组(关联实施号)存在数据不满足评估要求（ 1、同组数据中物料（M-A）存在连续断点数据，不进行评估。），不进行评估。",
                info(once, 3002));
    }

    @SuppressWarnings("unchecked")
    @Test
    void theEstimateStatusFollowsTheDaysOfTheChangeType() throws Exception {
        // 36500 days, about 100 years, stands for a far-off limit and its negative for one long
        // past; a positive value expects status C and a negative one expects B, on both rows and
        // on the first write-back row.
        for (int days : new int[] {36500, -36500}) {
            JSONObject seed = seed("j31_start.json");
            seed.getJSONObject("entities").getJSONArray("pdm_planprogram_eco").getJSONObject(0).put("isestimatestatus", true);
            seed.getJSONObject("entities").getJSONArray("pdm_ecotype").getJSONObject(0).put("estimatestatusday", days);
            Map<String, Object> out = castMap(Start.run("J31", seed));
            String status = days > 0 ? "C" : "B";
            assertEquals(status + status, "" + result(out, 3001).get("estimatestatus") + result(out, 3002).get("estimatestatus"));
            assertEquals(status, ((Map<String, Object>) ((List<?>) out.get("t_fmm_ecobomentry")).get(0)).get("festimatestatus"));
        }
    }

    @Test
    void exceptionsAreNotWrittenBack() throws Exception {
        JSONObject seed = seed("j31_start.json");
        // Row 3001 is marked not estimable; its write-back keeps the seeded time 2026-01-10, 0
        // used and status A, instead of the 2026-01-20 and 110 that EstimateJobsTest expects.
        EffectOrderBranchTest.row(seed, "pdm_ecobom", 2001, "entry", 3001).put("iscanestimate", false);
        Map<String, Object> out = castMap(Start.run("J31", seed));
        assertEquals("{fentryid=3001, facttime=2026-01-10 00:00:00, fvaliddate=2026-01-10 00:00:00, fusedqty=0, festimatestatus=A}",
                ((List<?>) out.get("t_fmm_ecobomentry")).get(0).toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    void aFailingEffectOrderBatchTaskIsReportedWithItsCause() throws Exception {
        JSONObject seed = seed("j32_chain.json");
        // Batch compute is on with a batch size of 1, and the BOM of row 9001 points to BOM 599;
        // step 4, the order update, must report the NullPointerException as its cause.
        seed.getJSONObject("params").put("ECNEstimate_IsBatchCompute", "true");
        seed.getJSONObject("params").put("ECNEstimate_EffectOrderBatchCount", "1");
        EffectOrderBranchTest.row(seed, "pdm_bom_eco", 900, "pentry", 9001).put("pentrybom", EffectOrderBranchTest.ref("pdm_mftbom", 599));
        String step = ((List<String>) castMap(Start.run("J32", seed)).get("steps")).get(4);
        assertTrue(step.startsWith("EcoEstimateUpdateOrder: 订单更新发生错误：“更新订单信息失败，请查看日志：“java.lang.NullPointerException"), step);
    }

    @Test
    void effectRangeSupplyOfAnotherDataSourceIsNotMatched() throws Exception {
        JSONObject seed = seed("j33_effectrange.json");
        // The plan's demand data source is set to 8321, so no supply matches and the result list
        // is empty.
        seed.getJSONObject("entities").getJSONArray("pdm_planprogram_eco").getJSONObject(0).getJSONArray("scentryentity")
                .getJSONObject(0).put("entryppdemandds", JSON.parseArray("[{\"_entity\": \"mrp_resource_dataconfig\", \"id\": 8321}]"));
        Map<String, Object> out = castMap(Start.run("J33", seed));
        assertEquals("[]", String.valueOf(out.get("pdm_ecoestimate_result")));
    }

    @Test
    void noEndRecordWhenTheSwitchIsOff() throws Exception {
        JSONObject seed = seed("j35_esend.json");
        // With the switch off, no end record is saved, but the plugin is still called, with a
        // count of 0 and both materials.
        seed.getJSONObject("params").put("ECNEsEndAddRecord", "false");
        Map<String, Object> out = castMap(Start.run("J35", seed));
        assertEquals("[]", String.valueOf(out.get("pdm_ecnesendrecord")));
        assertEquals("0 record(s) dealt with: [M-A, M-C]", out.get("plugin"));
    }
}
