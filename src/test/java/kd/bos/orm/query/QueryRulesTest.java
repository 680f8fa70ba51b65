package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** The query rules the feature, configuration and BOM jobs rest on, through QueryServiceHelper. */
class QueryRulesTest {

    @BeforeEach
    void seed() {
        MemStore.clear();
        Seed.load(JSON.parseObject("{"
            + "\"pdm_chararule\": [{\"id\": 31, \"type\": \"3\"}, {\"id\": 32, \"type\": \"1\"}],"
            + "\"bd_measureunits\": [{\"id\": 1, \"number\": \"PCS\"}, {\"id\": 3, \"number\": \"KG\"}],"
            + "\"pdm_featuredefinition\": ["
            + " {\"id\": 11, \"number\": \"COLOR\", \"treeentryentity\": ["
            + "  {\"id\": 111, \"entryvalue\": \"RED\", \"entryconfigrule\": {\"_entity\": \"pdm_chararule\", \"id\": 31}},"
            + "  {\"id\": 112, \"entryvalue\": \"BLUE\", \"entryconfigrule\": {\"_entity\": \"pdm_chararule\", \"id\": 32}},"
            + "  {\"id\": 113, \"entryvalue\": \"GREEN\"}]},"
            + " {\"id\": 12, \"number\": \"POWER\", \"treeentryentity\": [{\"id\": 121, \"entryvalue\": \"150\"}]},"
            + " {\"id\": 13, \"number\": \"VOLT\"}],"
            + "\"bd_multimeasureunit\": [{\"id\": 91, \"measureunitid\": {\"_entity\": \"bd_measureunits\", \"id\": 3}},"
            + " {\"id\": 92, \"measureunitid\": {\"_entity\": \"bd_measureunits\", \"id\": 1}}]}"));
    }

    private static String rows(DynamicObjectCollection coll, String... props) {
        return coll.stream().map(o -> Arrays.stream(props).map(o::getString).collect(Collectors.joining(":")))
            .collect(Collectors.joining(" "));
    }

    @Test
    void entryFieldGivesOneRowPerEntryRowAndFiltersThem() {
        // a feature without entry rows still gives one row, with a null entry value
        assertEquals("COLOR:RED COLOR:BLUE COLOR:GREEN POWER:150 VOLT:null", rows(QueryServiceHelper.query("pdm_featuredefinition",
            "number, treeentryentity.entryvalue v", null), "number", "v"));
        DynamicObject blue = QueryServiceHelper.queryOne("pdm_featuredefinition", "id, treeentryentity.id entryid",
            new QFilter[] {new QFilter("treeentryentity.entryvalue", "=", "BLUE")});
        assertEquals("11:112", blue.getString("id") + ":" + blue.getString("entryid"));
        assertTrue(QueryServiceHelper.exists("pdm_featuredefinition", new QFilter[] {new QFilter("treeentryentity.entryvalue", "=", "150")}));
    }

    @Test
    void referencePropertyIsReadThroughTheReferenceAndTheStore() {
        assertEquals("RED", rows(QueryServiceHelper.query("pdm_featuredefinition", "treeentryentity.entryvalue v",
            new QFilter[] {new QFilter("treeentryentity.entryconfigrule.type", "=", "3")}), "v"));
        // a reference holding only its id reads the rest from the stored record
        DynamicObject ref = new DynamicObject(MemStore.get("pdm_chararule", 32L).getDynamicObjectType());
        ref.set("id", 32L);
        DynamicObject owner = MemStore.get("pdm_featuredefinition", 13L);
        owner.set("rule", ref);
        MemStore.put(owner);
        assertEquals("VOLT:1", rows(QueryServiceHelper.query("pdm_featuredefinition", "number, rule.type t",
            new QFilter[] {new QFilter("rule.type", "is not null", null)}), "number", "t"));
    }

    @Test
    void inMatchesNumbersOfAnyTypeAndReferencesByTheirId() {
        assertEquals("COLOR POWER VOLT", rows(QueryServiceHelper.query("pdm_featuredefinition", "number",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(11, 12L, new BigDecimal("13")))}), "number"));
        assertEquals("91", rows(QueryServiceHelper.query("bd_multimeasureunit", "id",
            new QFilter[] {new QFilter("measureunitid", "in", new HashSet<>(Arrays.asList(3L, 4L)))}), "id"));
        assertNull(QueryServiceHelper.queryOne("pdm_featuredefinition", "id",
            new QFilter[] {new QFilter("id", "in", new HashSet<Long>()), new QFilter("number", "=", "COLOR")}));
    }
}
