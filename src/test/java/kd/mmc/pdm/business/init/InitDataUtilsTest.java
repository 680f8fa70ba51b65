/*
 * Covers the init items, first through job J36 and then by calling InitDataUtils directly. Each
 * direct test first calls load, which runs J36 with no runs, so only the seed is written: a root
 * org, org 200 named 一厂 under it, and any extra entities. It then calls getInitItemData to rebuild
 * an org's item list, reads the items back by number, and passes their primary keys to getTipMsg
 * or execInitData. In these assertions status A is a pending item, B is done and C is failed.
 */
package kd.mmc.pdm.business.init;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J36 through the start, then the rules its steps rest on, each on a small seed: root org 100 (or 1) and org 200. */
class InitDataUtilsTest {

    @Test
    void j36RunsEveryItemOfBothOrgs() throws Exception {
        JSONObject seed = seed("j36_init.json");
        JSONObject out = (JSONObject) Start.run("J36", seed);
        // Org 100 and org 200 are both run, in that order.
        assertEquals("[100, 200]", String.valueOf(out.get("orgIdSet")));
        JSONArray runs = out.getJSONArray("runs");
        assertEquals(Boolean.TRUE, runs.getJSONObject(0).get("success"));
        assertEquals(Boolean.TRUE, runs.getJSONObject(1).get("success"));
        // The second run, for org 200, succeeds but its tip still warns that the evaluation plan
        // data exists in 一厂.
        assertTrue(runs.getJSONObject(1).getString("tipMsg").contains("[评估方案初始化]已经存在本生产组织[一厂]"));
        // The nine records run item01 to item05, then item02 to item05. item01 appears only once;
        // the rebuild test likewise shows org 200 getting only item02 to item05.
        assertEquals("item01 item02 item03 item04 item05 item02 item03 item04 item05", numbers(out, null));
        // Every record ends at status B after both runs.
        assertEquals("B B B B B B B B B", numbers(out, "initstatus"));
    }

    @Test
    void aNewRootOrgRunsOnWhatItsSqlItemsWroteAndItsPlansCarryTheirXml() throws Exception {
        JSONArray runs = ((JSONObject) Start.run("J36", seed("j36_neworg.json"))).getJSONArray("runs");
        // The run list is the assertion message, so a failure shows each run's outcome.
        assertEquals(Boolean.TRUE, runs.getJSONObject(0).get("success"), runs.toString());
        assertEquals(Boolean.TRUE, runs.getJSONObject(1).get("success"), runs.toString());
        assertTrue(runs.getJSONObject(1).getString("tipMsg").contains("[工程变更匹配维度初始化]已经存在基础数据"));
        // An empty filter array loads every mrp_businessplan record.
        DynamicObject[] plans = BusinessDataServiceHelper.load("mrp_businessplan", "id,number,xml_tag", new QFilter[0]);
        // Four plans are expected, and each one's xml_tag must contain a step element. The plan
        // number is the failure message.
        assertEquals(4, plans.length);
        for (DynamicObject plan : plans) {
            assertTrue(plan.getString("xml_tag").contains("<step "), plan.getString("number"));
        }
    }

    /**
     * Joins one field of each output pdm_initdata record in order. A null field means the number.
     */
    private static String numbers(JSONObject out, String field) {
        List<String> list = new ArrayList<>();
        for (Object rec : out.getJSONArray("pdm_initdata")) {
            list.add(((JSONObject) rec).getString(field == null ? "number" : field));
        }
        return String.join(" ", list);
    }

    /**
     * A non-empty entities string must start with a comma, because it is appended straight after
     * the bos_org array.
     */
    private void load(long root, String entities) throws Exception {
        Start.run("J36", JSON.parseObject("{\"user\": 1, \"org\": " + root + ", \"entities\": {"
                + "\"bos_org\": [{\"id\": " + root + ", \"name\": \"集团\", \"enable\": true},"
                + " {\"id\": 200, \"name\": \"一厂\", \"enable\": true, \"parent\": {\"_entity\": \"bos_org\", \"id\": " + root + "}}]"
                + entities + "}, \"args\": {\"runs\": []}}"));
    }

    /**
     * Items are keyed by number, so a duplicate number keeps whichever record loads last.
     */
    private Map<String, DynamicObject> items(long org) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject d : BusinessDataServiceHelper.load("pdm_initdata", "id,number,initstatus,initresult,orderseq",
                new QFilter[] { new QFilter("org", "=", org) })) {
            map.put(d.getString("number"), d);
        }
        return map;
    }

    /**
     * Each number must be present in items. A missing one gives null, and getPkValue then throws.
     */
    private List<Long> ids(Map<String, DynamicObject> items, String... numbers) {
        List<Long> ids = new ArrayList<>();
        for (String n : numbers) {
            ids.add((Long) items.get(n).getPkValue());
        }
        return ids;
    }

    /**
     * Writes an org 200 item with initresult "old" and orderseq 9, so the test can tell refreshed
     * fields from kept ones.
     */
    private String initData(long id, String number, String status) {
        return "{\"id\": " + id + ", \"org\": {\"_entity\": \"bos_org\", \"id\": 200}, \"number\": \"" + number
                + "\", \"inititem\": \"" + number + "\", \"initstatus\": \"" + status + "\", \"initresult\": \"old\", \"orderseq\": 9}";
    }

    @Test
    void rebuildKeepsInitialisedItemsAndRefreshesPendingOnes() throws Exception {
        load(100, ", \"pdm_initdata\": [" + initData(1, "item01", "A") + ", " + initData(2, "item02", "B") + ", "
                + initData(3, "item03", "A") + "]");
        InitDataUtils.getInitItemData(200L);
        Map<String, DynamicObject> items = items(200);
        // Org 200's rebuilt set holds item02 to item05 only. The seeded item01 (id 1, status A) is
        // not among them. The TreeSet sorts the numbers for a stable string.
        assertEquals("[item02, item03, item04, item05]", new java.util.TreeSet<>(items.keySet()).toString());
        // item02 was at B, so it keeps its old result and orderseq 9.
        assertEquals("B old 9", items.get("item02").getString("initstatus") + " " + items.get("item02").getString("initresult")
                + " " + items.get("item02").getInt("orderseq"));
        // item03 was at A, so it is refreshed: an empty result (hence two spaces) and orderseq 2.
        assertEquals("A  2", items.get("item03").getString("initstatus") + " " + items.get("item03").getString("initresult")
                + " " + items.get("item03").getInt("orderseq"));
    }

    @Test
    void tipWarnsOfAnInitialisedItemElseOfExistingData() throws Exception {
        load(100, ", \"pdm_initdata\": [" + initData(3, "item03", "A") + ", " + initData(4, "item04", "A") + ", "
                + initData(5, "item05", "B") + "], \"pdm_planprogram_eco\": [{\"id\": 9, \"number\": \"estimate_programplan_init\","
                + " \"createorg\": {\"_entity\": \"bos_org\", \"id\": 200}}]");
        // The ids 3, 4 and 5 are the ones seeded by initData.
        String msg = InitDataUtils.getTipMsg(200L, Arrays.asList(3L, 4L, 5L));
        // item05 is at B, so it is reported as already initialised.
        assertTrue(msg.contains("[item05]已经进行了初始化"), msg);
        // item04 is still pending, but the seeded estimate plan in org 200 makes it warn of
        // existing data.
        assertTrue(msg.contains("[item04]已经存在本生产组织[一厂]下的数据"), msg);
        // item03 is pending and has no data, so it gets no tip at all.
        assertFalse(msg.contains("[item03]"), msg);
    }

    @Test
    void dataSourcesAloneCountAsResourceModelData() throws Exception {
        // The only seeded resource model data is one data source row.
        load(100, ", \"mrp_resource_dataconfig\": [{\"id\": 3001, \"number\": \"DS_estimate_pdm_eco_S\"}]");
        InitDataUtils.getInitItemData(100L);
        String msg = InitDataUtils.getTipMsg(100L, ids(items(100), "item01"));
        // That single data source row is enough for the tip on the root org 集团.
        assertTrue(msg.contains("[资源模型初始化]已经存在本生产组织[集团]下的数据"), msg);
    }

    @Test
    void aFailingItemIsMarkedFailedAndTheOthersStillRun() throws Exception {
        load(100, "");
        InitDataUtils.getInitItemData(200L);
        // execInitData returns false when any item fails. item02 fails, yet item05 still runs.
        assertFalse(InitDataUtils.execInitData(200L, ids(items(200), "item02", "item05")));
        Map<String, DynamicObject> items = items(200);
        assertEquals("C", items.get("item02").getString("initstatus"));
        // The failure text goes into initresult.
        assertTrue(items.get("item02").getString("initresult").contains("不是[私有]"));
        assertEquals("B", items.get("item05").getString("initstatus"));
    }

    @Test
    void presetRowsMoveToTheActualRootOrg() throws Exception {
        // The root org is 1 here rather than 100.
        load(1, "");
        InitDataUtils.getInitItemData(1L);
        assertTrue(InitDataUtils.execInitData(1L, ids(items(1), "item01")));
        // Counts t_mrp_algoregister rows whose create org, org and modifier are all 1. Nine are
        // expected after item01 runs, and try-with-resources closes the DataSet.
        try (DataSet ds = DB.queryDataSet("test", new DBRoute("scm"),
                "select count(*) n from t_mrp_algoregister where fcreateorgid = 1 and forgid = 1 and fmodifierid = 1")) {
            assertEquals(9L, ds.next().getLong("n").longValue());
        }
    }
}
