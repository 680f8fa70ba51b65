package kd.mmc.pdm.business.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.exception.KDBizException;

/** The BOM expansions J23 uses, through the module's BOM search service and the shared result cache. */
class EffectOrderExpandTest {

    /**
     * Entry fields every seeded BOM row shares; the invalid date lies far ahead, so only each
     * row's valid date decides whether it applies on the test day.
     */
    static final String ENTRY = "\"entrytype\": \"A\", \"entryqtytype\": \"A\", \"entryfixscrap\": 0.0, \"entryscraprate\": 0.0,"
            + " \"entryconfiguredcode\": 0, \"entryauxproperty\": 0, \"entryversion\": 0, \"entryinvaliddate\": \"2099-12-31\"";
    /**
     * Header fields both BOMs share; type 61 is the BOM type that expand config 41 lists with
     * priority 1.
     */
    static final String HEAD = "\"configuredcode\": 0, \"auxproperty\": 0, \"version\": 0, \"replaceno\": 0, \"type\": 61";

    /** P1 (BOM 500): S1 x2 jump level, C2 x1/2 from April; S1 (BOM 520): C3 x6; BOM type 61 expands by config 41. */
    static final String SEED = "{\"user\": 1, \"org\": 100, \"args\": {\"method\": \"none\"}, \"entities\": {"
            + "\"mpdm_transactproduct\": [{\"id\": 21, \"bomexpandconfig\": {\"_entity\": \"mpdm_bomexpandconfig\", \"id\": 41}}],"
            + "\"mpdm_bomexpandconfig\": [{\"id\": 41, \"enable\": \"1\", \"status\": \"C\", \"auxbomtype\": 0, \"verconfig\": \"A\","
            + " \"wbsrule\": \"A\", \"replacenorule\": \"A\", \"entryentity\": [{\"purpose\": \"A\", \"bomtype\": 61, \"priority\": 1}]}],"
            + "\"pdm_mftbom\": [{\"id\": 500, \"number\": \"BOM-P1\", \"materialid\": 1, \"material\": 11, " + HEAD + ", \"entry\": ["
            + "{\"id\": 5001, \"seq\": 1, \"entrymaterialid\": 2, \"entrymaterial\": 12, \"entryqtynumerator\": 2.0,"
            + " \"entryqtydenominator\": 1.0, \"entryisjumplevel\": true, \"entryvaliddate\": \"2026-01-01\", " + ENTRY + "},"
            + "{\"id\": 5002, \"seq\": 2, \"entrymaterialid\": 3, \"entrymaterial\": 13, \"entryqtynumerator\": 1.0,"
            + " \"entryqtydenominator\": 2.0, \"entryisjumplevel\": false, \"entryvaliddate\": \"2026-04-01\", " + ENTRY + "}]},"
            + "{\"id\": 520, \"number\": \"BOM-S1\", \"materialid\": 2, \"material\": 12, " + HEAD + ", \"entry\": ["
            + "{\"id\": 5201, \"seq\": 1, \"entrymaterialid\": 4, \"entrymaterial\": 14, \"entryqtynumerator\": 6.0,"
            + " \"entryqtydenominator\": 1.0, \"entryisjumplevel\": false, \"entryvaliddate\": \"2026-01-01\", " + ENTRY + "}]}]}}";

    /**
     * One "entryId:materialIdxqty" per row, in list order, so a single assertion checks order,
     * material and usage; num makes 2.0 and 2 print alike.
     */
    static String rows(List<BomBaseData> list) {
        StringBuilder sb = new StringBuilder();
        for (BomBaseData b : list) {
            sb.append(b.getBomEntryId()).append(':').append(b.getMaterilID()).append('x')
                    .append(EffectOrderJobTest.num(b.getQtynumerator())).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void expansionsReadTheServiceRowsOnceAndKeepThemInTheCallersMap() throws Exception {
        // The seed has to be loaded before any expansion reads BOMs or the expand config.
        Start.run("J23", JSONObject.parseObject(SEED));
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01");
        Map<String, String> cache = new HashMap<>();
        // without an expand config only the BOM's own rows come back; the April entry is not valid yet
        assertEquals("5001:2x2", rows(new ExpandBomByMfgBom().expandBom(500L, BigDecimal.ONE, day, "A", 0L, cache)));
        // the order's transaction type expands S1 below P1; usage per P1: 2 x 6
        assertEquals("5001:2x2 5201:4x12", rows(new ExpandBomByMulType().expandBom(500L, 100L, BigDecimal.ONE, day, "A", 0L,
                1L, 0L, 21L, 1L, cache)));
        // below S1 only its subtree, per one S1: 12 / 2
        assertEquals("5201:4x6", rows(new ExpandBomByMulType().expandBom(500L, 100L, BigDecimal.ONE, day, "A", 0L, 1L, 0L,
                21L, 2L, cache)));
        // Each of the three expansions above leaves one entry in the caller's map; on a mismatch
        // the message lists the keys.
        assertEquals(3, cache.size(), cache.keySet().toString());
        // a configured code without a product configuration list: the config-BOM service fails, which stops the call
        JSONObject configCode = JSONObject.parseObject("{\"77\": \"0\"}");
        KDBizException e = assertThrows(KDBizException.class,
                () -> new ExpandBomByConfigBom().expandBom(configCode, 1L, day, BigDecimal.ONE, cache, 0L, 100L, false));
        // The check is on the message text, so another failure of the same exception type does not
        // pass.
        assertTrue(e.getMessage().contains("查询结果为空"), e.getMessage());
    }
}
