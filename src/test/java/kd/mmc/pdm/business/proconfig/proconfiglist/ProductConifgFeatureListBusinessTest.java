/*
 * Tests the J11 run, which lists the feature values of each configuration code, by flattening each
 * result into a short string and comparing it with expected text. Both helpers read the same
 * shape: a result map whose "data" array holds objects keyed by code, each value carrying
 * "featurelist" and "erroMsg". The tests cover two runs from one seed, then an empty code list and
 * an unknown id through the business singleton, then an entry row whose feature number id is
 * empty.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J11 feature list by configuration code through the start, then its empty and missing cases. */
class ProductConifgFeatureListBusinessTest {

    /** "code:FEATURE=v1,v2;..." per configuration code of one result. */
    @SuppressWarnings("unchecked")
    private static String features(Object result) {
        // Produces, for example, "501:COLOR=RED,BLUE;LEN=10,12 502:LEN=8 503:". Codes are
        // separated by spaces, features by semicolons and values by commas, and a code with an
        // empty feature list still writes its "503:" prefix.
        StringBuilder sb = new StringBuilder();
        for (Object item : (JSONArray) ((Map<String, Object>) result).get("data")) {
            for (Map.Entry<String, Object> e : ((JSONObject) item).entrySet()) {
                // The space is decided by the builder's length, so codes from different items of
                // "data" share one separator rule.
                sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append(':');
                JSONArray list = ((JSONObject) e.getValue()).getJSONArray("featurelist");
                for (int i = 0; i < list.size(); i++) {
                    JSONObject f = list.getJSONObject(i);
                    sb.append(i == 0 ? "" : ";").append(f.getString("featurenumber")).append('=')
                        .append(String.join(",", f.getJSONArray("featurevalue").toJavaList(String.class)));
                }
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static String msg(Object result, String code) {
        for (Object item : (JSONArray) ((Map<String, Object>) result).get("data")) {
            if (((JSONObject) item).containsKey(code)) {
                // Reads the per-code message under the key "erroMsg", the same spelling the
                // top-level result uses.
                return ((JSONObject) item).getJSONObject(code).getString("erroMsg");
            }
        }
        // null when no item in "data" holds the code.
        return null;
    }

    @Test
    void j11ListsEveryValueOfEachFeature() throws Exception {
        // The output array holds one entry per run of the seed, and each entry keeps its result
        // under "result".
        JSONArray out = (JSONArray) Start.run("J11", seed("j11_featurelist.json"));
        // COLOR keeps both rows; the LEN row without a feature joins LEN; code 503 has no configuration
        assertEquals("501:COLOR=RED,BLUE;LEN=10,12 502:LEN=8 503:", features(out.getJSONObject(0).get("result")));
        // priced by feature: only COLOR counts, 502 is left with nothing
        assertEquals("501:COLOR=RED,BLUE 502:", features(out.getJSONObject(1).get("result")));
        // Code 502, left with no features in the second run, carries the not-found message, while
        // 501 carries the success text.
        assertEquals("产品配置号“502”不存在对应的产品配置清单。", msg(out.getJSONObject(1).get("result"), "502"));
        assertEquals("查询成功", msg(out.getJSONObject(1).get("result"), "501"));
    }

    @Test
    void emptyCodesFailAndUnknownCodesGiveNoData() throws Exception {
        // Runs J11 with an empty run list before the business singleton is called directly.
        Start.run("J11", seed("j11_featurelist.json").fluentPut("args", JSON.parseObject("{\"runs\": []}")));
        ProductConifgFeatureListBusiness business = ProductConifgFeatureListBusiness.getInstance();
        // An empty id list returns status FALSE and its message at the top level, not per code.
        Map<String, Object> empty = business.getJsonProdConfigFeatureList(false, Collections.emptyList());
        assertEquals(Boolean.FALSE, empty.get("status"));
        assertEquals("传入的配置号ID集合为空，请检查参数。", empty.get("erroMsg"));
        // The string form of "data" for unknown id 999 is empty, so the status and data join to
        // "true" + "|" + "".
        Map<String, Object> none = business.getJsonProdConfigFeatureList(false, Arrays.asList(999L));
        assertEquals("true|", none.get("status") + "|" + none.get("data"));
    }

    @Test
    void rowWithEmptyFeatureNumberIdIsSkipped() throws Exception {
        JSONObject seed = seed("j11_featurelist.json");
        // Adds the row to the entry list of the second pdm_productconfigure record.
        seed.getJSONObject("entities").getJSONArray("pdm_productconfigure").getJSONObject(1).getJSONArray("entryentity")
            .add(JSON.parseObject("{\"id\": 202, \"featurenumberid\": \"\", \"featurevalue\": \"9\"}"));
        Object result = ((JSONArray) Start.run("J11", seed)).getJSONObject(0).get("result");
        // an unset text field is empty: the row is skipped, the request still succeeds
        assertEquals(Boolean.TRUE, ((Map<?, ?>) result).get("status"));
        // The output matches the first run of the first test, so the added row contributes no
        // feature and no value.
        assertEquals("501:COLOR=RED,BLUE;LEN=10,12 502:LEN=8 503:", features(result));
    }
}
