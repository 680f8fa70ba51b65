/*
 * Runs jobs J1 to J4 end to end through Start.run and checks what each job returns. Each seed is
 * JSON holding a user, an org and the job's args, plus either raw table rows or entity records. J1
 * and J2 share one configuration matrix built by matrixTables, and each test passes its own n so
 * the matrix number and row ids stay apart. J3 renders rule text from a rule's condition rows. J4
 * turns rule text into an if/else script.
 */
package kd.mmc.pdm.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** One run per job J1-J4 through the start: seed, call the job's class, check its result. */
class FormulaJobsTest {

    /** Matrix TM<n>: group 1 RED/100, group 2 BLUE/150, group 3 BLUE+GREEN/200 (ids apart per test). */
    private static String matrixTables(int n) {
        // The matrix number and ids come from n. For n = 7 the matrix is TM7 with fid 700000,
        // COLOR is 700001 and POWER is 700002.
        String m = "TM" + n;
        long f = n * 100000L;
        // Group 3 holds two COLOR rows, BLUE and GREEN, so the tests can tell a one-value
        // selection from a two-value selection.
        return "\"tables\": {\"t_mpdm_confmatrix\": [{\"fid\": " + f + ", \"fnumber\": \"" + m + "\"}],"
            + "\"t_pdm_featuredefinition\": [{\"fid\": " + (f + 1) + ", \"fnumber\": \"COLOR\", \"ffeaturetype\": \"A\"},"
            + " {\"fid\": " + (f + 2) + ", \"fnumber\": \"POWER\", \"ffeaturetype\": \"B\"}],"
            + "\"t_mpdm_confmatrixentryval\": ["
            + row(f, f + 1, "RED", 1) + "," + row(f, f + 2, "100", 1) + ","
            + row(f, f + 1, "BLUE", 2) + "," + row(f, f + 2, "150", 2) + ","
            + row(f, f + 1, "BLUE", 3) + "," + row(f, f + 1, "GREEN", 3) + "," + row(f, f + 2, "200", 3) + "]}";
    }

    /**
     * Writes one matrix value row under the matrix fid. The group number goes in twice, as the
     * number frowindex and as the string fgroup.
     */
    private static String row(long fid, long feature, String value, int group) {
        return "{\"fid\": " + fid + ", \"ffeaturecolumnid\": " + feature + ", \"ffeaturevalue\": \"" + value
            + "\", \"frowindex\": " + group + ", \"fgroup\": \"" + group + "\"}";
    }

    @Test
    void j1RunsRuleFormulasAndReadsTheMatrix() throws Exception {
        // There are three items: a type 1 rule formula, a type 3 table lookup on TM7, and a type 3
        // lookup followed by an assignment.
        JSONArray out = (JSONArray) Start.run("J1", JSON.parseObject("{\"user\": 1, \"org\": 100, " + matrixTables(7)
            + ", \"args\": {\"items\": ["
            + "{\"type\": \"1\", \"formulas\": [\"COLOR = 'RED' and LEN < 9\"], \"values\": {\"COLOR\": [\"RED\"], \"LEN\": [10]}},"
            + "{\"type\": \"3\", \"formulas\": [\"table TM7(COLOR = COLOR, '@ALL')\"], \"values\": {\"COLOR\": [\"BLUE\"]}},"
            + "{\"type\": \"3\", \"formulas\": [\"table TM7(COLOR = COLOR, '@ALL'); $SELF.TOTAL = OPTION + POWER\"], \"values\": {\"COLOR\": [\"BLUE\", \"GREEN\"]}}"
            + "]}}"));
        // COLOR = 'RED' holds, but LEN 10 is not below 9, so the and gives false.
        assertEquals(false, out.getJSONObject(0).get("result"));
        // POWER [150] is group 2's value. Group 3 also holds BLUE, but its 200 is not expected for
        // a BLUE-only selection.
        assertEquals("{\"POWER\":[150]}", JSON.toJSONString(out.getJSONObject(1).get("result")));
        // BLUE plus GREEN selects group 3's POWER of 200. TOTAL = OPTION + POWER still gives 200,
        // so OPTION, which has no value here, is expected to add nothing.
        assertEquals("{\"TOTAL\":200}", JSON.toJSONString(out.getJSONObject(2).get("result")));
    }

    @Test
    void j2FindsTheGroupHoldingExactlyTheGivenValues() throws Exception {
        // Each item names the matrix and lists field/value params. Here isFieldOp is false for
        // every param.
        JSONArray out = (JSONArray) Start.run("J2", JSON.parseObject("{\"user\": 1, \"org\": 100, " + matrixTables(8)
            + ", \"args\": {\"items\": ["
            + "{\"matrix\": \"TM8\", \"params\": [{\"field\": \"COLOR\", \"value\": [\"BLUE\"], \"isFieldOp\": false}]},"
            + "{\"matrix\": \"TM8\", \"params\": [{\"field\": \"COLOR\", \"value\": [\"BLUE\", \"GREEN\"], \"isFieldOp\": false}]}"
            + "]}}"));
        // The result is written out and parsed back, so it reads as a JSONObject whatever type the
        // job returned.
        JSONObject blue = JSON.parseObject(JSON.toJSONString(out.getJSONObject(0).get("result")));
        JSONObject blueGreen = JSON.parseObject(JSON.toJSONString(out.getJSONObject(1).get("result")));
        // A BLUE-only selection is expected to give group 2, with COLOR [BLUE] and POWER [150].
        assertEquals("[\"BLUE\"] [150]", blue.get("COLOR") + " " + blue.get("POWER"));
        assertEquals("[\"BLUE\",\"GREEN\"] [200]", blueGreen.get("COLOR") + " " + blueGreen.get("POWER"));
    }

    @Test
    void j3WritesRuleTextFromConditionRows() throws Exception {
        // J3 reads the pdm_chararule rows for the ids in ruleids. It returns an object keyed by
        // rule number.
        JSONObject out = (JSONObject) Start.run("J3", JSON.parseObject("{\"user\": 1, \"org\": 100, \"entities\": {"
            + "\"pdm_featuredefinition\": [{\"id\": 9011, \"number\": \"COLOR\", \"featuretype\": \"A\"},"
            + " {\"id\": 9012, \"number\": \"POWER\", \"featuretype\": \"B\"}],"
            + "\"pdm_chararule\": [{\"id\": 9010, \"number\": \"T-CR\", \"entryentity\": ["
            + "{\"leftbracket\": \"(\", \"featureid\": {\"_entity\": \"pdm_featuredefinition\", \"id\": 9011}, \"compare\": \"=\", \"value\": \"RED\", \"link\": \"and\"},"
            + "{\"featureid\": {\"_entity\": \"pdm_featuredefinition\", \"id\": 9012}, \"compare\": \">=\", \"value\": \"100\", \"rightbracket\": \")\"}"
            + "]}]}, \"args\": {\"ruleids\": [9010]}}"));
        // Feature ids are replaced by feature numbers, and the brackets and link come from the row
        // fields. RED appears quoted while 100 stays bare, and the text ends in " ;".
        assertEquals("(COLOR='RED' and POWER>=100) ;", out.getString("T-CR"));
    }

    @Test
    void j4TurnsRuleTextIntoScript() throws Exception {
        JSONArray out = (JSONArray) Start.run("J4", JSON.parseObject("{\"user\": 1, \"org\": 100, \"args\": {\"items\": ["
            + "{\"type\": \"A\", \"text\": \"$A.COLOR = 'RED' and $A.POWER >= 100\"}]}}"));
        // The $A. prefixes are dropped, = becomes == and "and" becomes &&. The whole condition
        // sits in an if/else that sets formula_result to true or false.
        assertEquals("if(COLOR == 'RED' && POWER >= 100){ \n     formula_result = true;\n }else{ \n"
            + "     formula_result = false; \n} \n", out.getJSONObject(0).getString("result"));
    }
}
