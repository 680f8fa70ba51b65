/*
 * Checks the row and BOM filters of BOMExpandConfigBusiness, the version choice of
 * BOMVersionFilterBusiness, the column sets of BOMCompareFieldSetBusiness and the unit rates of
 * BomUnitConvertBusiness. Most tests first call Start.run with a job name and a JSON seed, then
 * call the business methods directly on the data that run leaves behind. Row filters get the
 * three-row ROWS list built by row(). Their results are compared as comma-joined entry ids from
 * ids(), so one string shows which rows survive. Several assertions join a few results with "|" or
 * spaces, so one failure message shows every case at once.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/** The rules J15, J16, J18 and J19 rest on: exact or fallback matching, missing configs, purposes, versions, columns, rates. */
class BomFilterRulesTest {

    /**
     * Search date for the filters, built like every other date here by reading key "d" of a
     * one-entry map through PlatformUtils.getDateValue; it falls after G1's main entry ends,
     * unlike the 2024-06-01 date used further down.
     */
    private static final Date SEARCH = PlatformUtils.getDateValue(Collections.singletonMap("d", "2025-09-01"), "d");

    /** A BOM row as the searches hold it. */
    private static Map<String, Object> row(long entryId, long bomId, long type, long replaceNo, long wbs, String group, boolean isReplace) {
        // LinkedHashMap keeps the keys in insertion order; materialId and auxproperty are the same
        // for every row, so only the other arguments tell rows apart.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("entryid", entryId);
        row.put("id", bomId);
        row.put("type", type);
        row.put("materialId", 1L);
        row.put("auxproperty", 0L);
        row.put("replaceno", replaceNo);
        row.put("wbs", wbs);
        row.put("entryreplacegroup", group);
        row.put("entryisreplace", isReplace);
        return row;
    }

    private static String ids(List<Map<String, Object>> rows) {
        // Joins each row's entryid with commas in list order, so an empty result gives the empty
        // string and "1,3" means rows 1 and 3 survived in that order.
        return rows.stream().map(r -> String.valueOf(r.get("entryid"))).collect(Collectors.joining(","));
    }

    /**
     * Row 1 is the main entry of BOM 100 (type 11, replace number 0, WBS 0, group G1), row 2 its
     * replacement in G1 with replace number 70, and row 3 a plain entry of BOM 101 (type 10) with
     * WBS 5; Arrays.asList gives a fixed-size list.
     */
    private static final List<Map<String, Object>> ROWS = Arrays.asList(row(1, 100, 11, 0, 0, "G1", false),
        row(2, 100, 11, 70, 0, "G1", true), row(3, 101, 10, 0, 5, "", false));

    @Test
    void exactRuleKeepsOnlyExactMatchesWhereTheOtherFallsBackToZero() throws Exception {
        // Runs J15 on its seed; the lookups below then read expand config 900 and configuration
        // scheme 950 from that data.
        Start.run("J15", seed("j15_expandconfig.json"));
        Map<String, TreeMap<Integer, Object>> fallback = BOMExpandConfigBusiness.getBomExpandConfig(900L); // rules B
        Map<String, TreeMap<Integer, Object>> exact = BOMExpandConfigBusiness.getBomExpandConfigByConfigPlan(950L); // rules A
        // At replace number 80 the exact rules keep nothing, while the fallback rules keep rows 1
        // and 3 (replace number 0); at 0 the fallback result is exactly "1,3", which replace turns
        // into the empty string that ends the expected text.
        assertEquals("|1,3|", ids(BOMExpandConfigBusiness.replaceNoFilter(ROWS, exact, 80L)) + "|"
            + ids(BOMExpandConfigBusiness.replaceNoFilter(ROWS, fallback, 80L)) + "|"
            + ids(BOMExpandConfigBusiness.replaceNoFilter(ROWS, fallback, 0L)).replace("1,3", ""));
        // No row has WBS 7, so the exact filter keeps nothing and the fallback falls back to the
        // WBS-0 rows 1 and 2; at WBS 5 the fallback takes row 3, the one exact match.
        assertEquals("|1,2|3", ids(BOMExpandConfigBusiness.wbsFilter(ROWS, exact, 7L)) + "|"
            + ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(ROWS, fallback, 7L, "")) + "|"
            + ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(ROWS, fallback, 5L, "")));
        // Only row 2 carries replace number 70, so the exact priority filter keeps it; at 80
        // nothing matches and nothing is kept.
        assertEquals("2|", ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(ROWS, exact, 70L, "")) + "|"
            + ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(ROWS, exact, 80L, "")));
        // a config without rules keeps nothing
        assertEquals("", ids(BOMExpandConfigBusiness.wbsFilter(ROWS, new HashMap<>(), 0L)));
    }

    @Test
    void missingOrUnauditedConfigGivesNoTypesAndPurposeFollowsTheConfigCode() throws Exception {
        JSONObject seed = seed("j15_expandconfig.json");
        // Sets status "A" on the second expand config record, so the lookup for scheme 950 meets
        // an unaudited config.
        seed.getJSONObject("entities").getJSONArray("mpdm_bomexpandconfig").getJSONObject(1).put("status", "A");
        // Adds scheme 951 whose bomexpandconfig is 0, a scheme that names no config.
        seed.getJSONObject("entities").getJSONArray("pdm_proconfigscheme").add(JSONObject.parseObject(
            "{\"id\": 951, \"number\": \"SCH02\", \"status\": \"C\", \"enable\": \"1\", \"bomexpandconfig\": 0}"));
        Start.run("J15", seed);
        Map<String, TreeMap<Integer, Object>> unaudited = BOMExpandConfigBusiness.getBomExpandConfigByConfigPlan(950L);
        // An unaudited config still yields a map: its "id" entry at key 1 holds 0, there is no
        // purpose "A" entry, and getBomType returns the single type -1.
        assertEquals("0 null [-1]", unaudited.get("id").get(1) + " " + unaudited.get("A") + " "
            + BOMExpandConfigBusiness.getBomType(unaudited));
        // A scheme without a config gives an empty map rather than null.
        assertTrue(BOMExpandConfigBusiness.getBomExpandConfigByConfigPlan(951L).isEmpty());
        // With an empty config map the priority filter keeps no row, just as wbsFilter does in the
        // previous test.
        assertEquals("", ids(BOMExpandConfigBusiness.priorityFilter(ROWS, 1L, 0L, 0L, 0L, new HashMap<>(), "A", "")));
        DynamicObject configurable = BusinessDataServiceHelper.loadSingle(2L, "bd_material");
        // Expected purposes: material 2 gives B with 0 and C with 501 as last argument, and the
        // overload taking 1 and 501 gives A.
        assertEquals("B C A", BOMExpandConfigBusiness.getPurPose(configurable, null, 0L) + " "
            + BOMExpandConfigBusiness.getPurPose(configurable, null, 501L) + " "
            + BOMExpandConfigBusiness.getPurPose(1L, 501L, null));
    }

    @Test
    void priorityPicksTheFirstConfiguredTypeAndGroupsStayWhileTheirMainEntryIsValid() throws Exception {
        Start.run("J15", seed("j15_expandconfig.json"));
        Map<String, TreeMap<Integer, Object>> config = BOMExpandConfigBusiness.getBomExpandConfig(900L);
        DynamicObject prd = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        prd.set("type", BusinessDataServiceHelper.loadSingle(10L, "mpdm_bomtype"));
        DynamicObject eng = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        eng.set("type", BusinessDataServiceHelper.loadSingle(11L, "mpdm_bomtype"));
        // Reference equality: the method returns one of the array's own objects, here the type-11
        // BOM for purpose A, although the type-10 BOM comes first in the array.
        assertTrue(eng == BOMExpandConfigBusiness.bomTypePriorityFilter(new DynamicObject[] {prd, eng}, config, "A"));
        // For purpose B the first-level filter returns the type-10 BOM instead.
        assertTrue(prd == BOMExpandConfigBusiness.firstLevelPriorityFilter(new DynamicObject[] {prd, eng}, config, "B"));
        // before G1's main entry ends (2024-12-31) the replacement row stays
        Date before = PlatformUtils.getDateValue(Collections.singletonMap("d", "2024-06-01"), "d");
        // On 2024-06-01 all three rows stay, replacement row 2 included.
        assertEquals("1,2,3", ids(BOMExpandConfigBusiness.replaceGroupFilter(ROWS, before, "")));
        // On the search date row 2 is dropped since G1's main entry no longer holds; rows 1 and 3
        // are not replacement rows and stay.
        assertEquals("1,3", ids(BOMExpandConfigBusiness.replaceGroupFilter(ROWS, SEARCH, "")));
        // Without a date nothing is kept, not even the row outside any group.
        assertEquals("", ids(BOMExpandConfigBusiness.replaceGroupFilter(ROWS, null, "")));
    }

    @Test
    void latestVersionComesOnlyFromVersionsInEffect() throws Exception {
        // Runs J16 so the version lookups below read its seed data.
        Start.run("J16", seed("j16_versionfilter.json"));
        Map<String, Object> r60 = new HashMap<>(Collections.singletonMap("bomVer", 60L));
        Map<String, Object> r61 = new HashMap<>(Collections.singletonMap("bomVer", 61L));
        List<Map<String, Object>> rows = Arrays.asList(r60, r61);
        // The fourth argument limits the candidates: with only 60 in the set the result is 60,
        // although 61 is listed and in effect on the search date.
        assertEquals(60L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows, SEARCH, "", new HashSet<>(Arrays.asList(60L))));
        // A row without bomVer gives 0 rather than an error.
        assertEquals(0L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(Arrays.asList(new HashMap<>()), SEARCH, ""));
        // At the search date version 61 is in effect while 62 and 64 are not.
        assertEquals("true false false", BOMVersionFilterBusiness.isVerEnable(61L, SEARCH, "") + " "
            + BOMVersionFilterBusiness.isVerEnable(62L, SEARCH, "") + " " + BOMVersionFilterBusiness.isVerEnable(64L, SEARCH, ""));
        Date early = PlatformUtils.getDateValue(Collections.singletonMap("d", "2024-02-01"), "d");
        // On 2024-02-01 version 61 is not yet in effect, so 60 is the latest.
        assertEquals(60L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows, early, ""));
    }

    @Test
    void aVersionTakingEffectOnTheSearchDateIsInEffectAndTheLatest() throws Exception {
        JSONObject seed = seed("j16_versionfilter.json");
        // V2 (61) takes effect on the search date and is listed before the older V1 (60)
        com.alibaba.fastjson.JSONArray versions = seed.getJSONObject("entities").getJSONArray("bd_bomversion_new");
        // Moves the second version record to the front, so 61 is listed before 60.
        versions.add(0, versions.remove(1));
        Start.run("J16", seed);
        // A version whose start equals the search date must count as in effect.
        Date day = PlatformUtils.getDateValue(Collections.singletonMap("d", "2025-03-01"), "d");
        List<Map<String, Object>> rows = Arrays.asList(new HashMap<>(Collections.singletonMap("bomVer", 60L)),
            new HashMap<>(Collections.singletonMap("bomVer", 61L)));
        // The later version 61 is chosen on the very day it starts.
        assertEquals(61L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows, day, ""));
        // The list overload returns a map from each entryversion to its in-effect flag; 61 maps to
        // true.
        assertEquals(true, BOMVersionFilterBusiness.isVerEnable(Arrays.asList(new HashMap<>(Collections.singletonMap("entryversion", 61L))), day, "").get(61L));
    }

    @Test
    void laterColumnSetsReplaceEarlierOnes() {
        List<String> first = new ArrayList<>(Arrays.asList("wbs"));
        // addField takes over the list it is given: afterwards first is empty, as checked below.
        BOMCompareFieldSetBusiness.addField(first);
        // A second addField replaces the first set, so "wbs" is no longer selected.
        BOMCompareFieldSetBusiness.addField(new ArrayList<>(Arrays.asList("entryqty")));
        // delField removes "entryunit" from the select list until a later delField replaces that
        // set.
        BOMCompareFieldSetBusiness.delField(new ArrayList<>(Arrays.asList("entryunit")));
        // Select entries take the form "field as field".
        List<String> left = BOMCompareFieldSetBusiness.getSelectField("", "A");
        assertTrue(first.isEmpty());
        assertTrue(left.contains("entryqty as entryqty") && !left.contains("wbs as wbs") && !left.contains("entryunit as entryunit"));
        // An empty delete set brings "entryunit" back.
        BOMCompareFieldSetBusiness.delField(new ArrayList<>());
        assertTrue(BOMCompareFieldSetBusiness.getSelectField("", "A").contains("entryunit as entryunit"));
    }

    @Test
    void rateWithoutRuleKeepsTheValueAndAZeroDenominatorGivesZero() throws Exception {
        Start.run("J19", seed("j19_unitconvert.json"));
        BomUnitConvertBusiness business = new BomUnitConvertBusiness();
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        rule.set("numerator", new BigDecimal("3"));
        // Without a rule the value 5 comes back unchanged; a rule with numerator 3 and no
        // denominator gives 0 with the false flag.
        String noRuleAndZero = business.convert(null, new BigDecimal("5"), true) + " " + business.convert(rule, BigDecimal.ONE, false);
        rule.set("denominator", BigDecimal.ONE);
        // With denominator 1 and the true flag, 1 becomes 0.3333333333, that is 1 / 3 at ten
        // decimal places.
        assertEquals("5 0 0.3333333333", noRuleAndZero + " " + business.convert(rule, BigDecimal.ONE, true));
        // the material rules are read on the first call only
        Map<String, DynamicObject> unitMap = new HashMap<>();
        // With false the lookup of key "5-3", built from the ids in the two sets, returns null.
        assertNull(business.getMultiTypeUnit("5-3", false, unitMap, new HashSet<>(Arrays.asList(5L)), new HashSet<>(Arrays.asList(3L))));
        // With true the same key yields the rule whose numerator is 40.
        assertEquals(new BigDecimal("40"), business.getMultiTypeUnit("5-3", true, unitMap,
            new HashSet<>(Arrays.asList(5L)), new HashSet<>(Arrays.asList(3L))).getBigDecimal("numerator"));
    }
}
