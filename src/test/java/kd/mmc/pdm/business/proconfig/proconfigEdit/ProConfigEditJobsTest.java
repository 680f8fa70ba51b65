/*
 * Runs J5, the precondition check, and J6, the related-feature search, on their seeds, then calls
 * ProConfigPreConditionBusiness and ProdConfigFeatureSearchBusiness directly for the edge cases.
 * J5 returns the selected values per feature and a meet flag per rule, which meets flattens to
 * "rule:flag" text. J6 returns one object per request, which datas flattens to "number=value(id)"
 * text. Seeds are edited in place before a run to break a formula or unaudit a feature.
 */
package kd.mmc.pdm.business.proconfig.proconfigEdit;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J5 precondition check and J6 related features through the start, then the branches they rest on. */
class ProConfigEditJobsTest {

    @Test
    void j5ChecksEachRuleAgainstTheSelection() throws Exception {
        JSONObject out = (JSONObject) Start.run("J5", seed("j5_precondition.json"));
        // COLOR chosen twice (the second row through featurenumberid only); SEAT has no feature reference
        assertEquals("{\"COLOR\":[\"RED\",\"BLUE\"],\"LEN\":[\"10\"]}", JSON.toJSONString(out.get("selected")));
        // LEN 10 >= 12 fails, >= 9 holds (by number, not text); the type-2 rule is no precondition
        assertEquals("PRE-RED:true PRE-LONG:false PRE-BLUE-MID:true CHOOSE-GREEN:true", meets(out.getJSONArray("rules")));
    }

    /**
     * Joins each rule's number and meet flag, with a space between rules; an empty array gives an
     * empty string.
     */
    private static String meets(JSONArray rules) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rules.size(); i++) {
            sb.append(i == 0 ? "" : " ").append(rules.getJSONObject(i).getString("rule")).append(':')
                .append(rules.getJSONObject(i).getBoolean("meet"));
        }
        return sb.toString();
    }

    @Test
    void preconditionPassesWithoutSelectionOrRuleAndFailsOnABadFormula() throws Exception {
        JSONObject seed = seed("j5_precondition.json");
        // Breaks the formula of the first rule record, the one loaded as 21 below.
        seed.getJSONObject("entities").getJSONArray("pdm_chararule").getJSONObject(0).put("formula", "COLOR @ 'RED'");
        // This run checks only rule 22, so the broken formula is not evaluated, and it leaves the
        // seed's records for the loadSingle calls below.
        Start.run("J5", seed.fluentPut("args", JSON.parseObject("{\"configure\": 1, \"rules\": [22]}")));
        ProConfigPreConditionBusiness business = new ProConfigPreConditionBusiness();
        Map<String, List<Object>> selected = new HashMap<>();
        selected.put("COLOR", Arrays.asList("BLUE"));
        // With nothing selected rule 22 is met.
        assertTrue(business.isMeetPreCondition(Collections.emptyMap(), BusinessDataServiceHelper.loadSingle(22L, "pdm_chararule")));
        // A new rule without a formula is met.
        assertTrue(business.isMeetPreCondition(selected, BusinessDataServiceHelper.newDynamicObject("pdm_chararule")));
        // Evaluating the broken formula against a selection throws KDBizException.
        assertThrows(KDBizException.class,
            () -> business.isMeetPreCondition(selected, BusinessDataServiceHelper.loadSingle(21L, "pdm_chararule")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j6ListsTheOptionsTheValueLeadsTo() throws Exception {
        // J6 returns one object per request, in the order of the requests.
        JSONArray out = (JSONArray) Start.run("J6", seed("j6_relation.json"));
        // BLUE -> matrix row POWER 150 / VOLT 110; RED -> 100 / 220; POWER 150 has only a precondition rule
        assertEquals("POWER=150(122) VOLT=110(131)", datas(out.getJSONObject(0)));
        assertEquals("POWER=100(121) VOLT=220(132)", datas(out.getJSONObject(1)));
        // The third request leads to no options.
        assertEquals("", datas(out.getJSONObject(2)));
        assertEquals("1000-2", out.getJSONObject(1).getString("parentKey"));
    }

    private static String datas(JSONObject req) {
        StringBuilder sb = new StringBuilder();
        // Each datas entry is written as number=featurevalue(featurevalueid), joined by spaces.
        JSONArray datas = req.getJSONArray("datas");
        for (int i = 0; i < datas.size(); i++) {
            JSONObject d = datas.getJSONObject(i);
            sb.append(i == 0 ? "" : " ").append(d.getString("number")).append('=').append(d.getString("featurevalue"))
                .append('(').append(d.getString("featurevalueid")).append(')');
        }
        return sb.toString();
    }

    @Test
    void relatedFeaturesSkipUnauditedFeaturesAndUnknownValues() throws Exception {
        JSONObject seed = seed("j6_relation.json");
        // VOLT not audited: its options are left out; GREEN has no rule; an unknown feature gives nothing
        seed.getJSONObject("entities").getJSONArray("pdm_featuredefinition").getJSONObject(2).put("status", "A");
        // Three requests in this order, matching the three "|"-separated parts of the expected
        // text.
        seed.getJSONObject("args").put("requests", JSON.parseArray("[{\"featureNum\": \"COLOR\", \"featureVal\": \"BLUE\"},"
            + "{\"featureNum\": \"COLOR\", \"featureVal\": \"GREEN\"}, {\"featureNum\": \"SIZE\", \"featureVal\": \"L\"}]"));
        JSONArray out = (JSONArray) Start.run("J6", seed);
        // BLUE keeps only POWER 150 now that VOLT is unaudited; the other two requests give empty
        // parts.
        assertEquals("POWER=150(122)||", datas(out.getJSONObject(0)) + "|" + datas(out.getJSONObject(1)) + "|"
            + datas(out.getJSONObject(2)));
        // Adding the two sizes checks both at once: a null request gives an empty result from each
        // method.
        assertEquals(0, new ProdConfigFeatureSearchBusiness().getRelationFeature(null).size()
            + new ProdConfigFeatureSearchBusiness().batchGetRelationFeature(null).size());
    }
}
