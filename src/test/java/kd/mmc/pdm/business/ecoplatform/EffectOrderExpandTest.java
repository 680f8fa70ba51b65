package kd.mmc.pdm.business.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** The BOM expansions J23 uses, through the module's BOM search service and the shared result cache. */
class EffectOrderExpandTest {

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
        JSONObject seed = JSONObject.parseObject("{\"user\": 1, \"org\": 100, \"args\": {\"method\": \"none\"}, \"entities\": {"
                + "\"mpdm_transactproduct\": [{\"id\": 21, \"number\": \"MO-STD\"}],"
                + "\"pdm_mftbom\": [{\"id\": 500, \"number\": \"BOM-P1\", \"materialid\": 1, \"material\": 11, \"configuredcode\": 0,"
                + " \"auxproperty\": 0, \"version\": 0, \"replaceno\": 0, \"type\": 0, \"entry\": ["
                + "{\"id\": 5001, \"seq\": 1, \"entrytype\": \"A\", \"entrymaterialid\": 2, \"entrymaterial\": 12, \"entryqtytype\": \"A\","
                + " \"entryqtynumerator\": 2.0, \"entryqtydenominator\": 1.0, \"entryfixscrap\": 0.0, \"entryscraprate\": 0.0,"
                + " \"entryconfiguredcode\": 0, \"entryauxproperty\": 0, \"entryversion\": 0,"
                + " \"entryvaliddate\": \"2026-01-01\", \"entryinvaliddate\": \"2099-12-31\"},"
                + "{\"id\": 5002, \"seq\": 2, \"entrytype\": \"A\", \"entrymaterialid\": 3, \"entrymaterial\": 13, \"entryqtytype\": \"A\","
                + " \"entryqtynumerator\": 1.0, \"entryqtydenominator\": 2.0, \"entryfixscrap\": 0.0, \"entryscraprate\": 0.0,"
                + " \"entryconfiguredcode\": 0, \"entryauxproperty\": 0, \"entryversion\": 0,"
                + " \"entryvaliddate\": \"2026-04-01\", \"entryinvaliddate\": \"2099-12-31\"}]}]}}");
        Start.run("J23", seed);
        Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01");
        Map<String, String> cache = new HashMap<>();
        // the entry valid from April is not in the March expansion
        assertEquals("5001:2x2", rows(new ExpandBomByMfgBom().expandBom(500L, BigDecimal.ONE, day, "A", 0L, cache)));
        assertEquals("5001:2x2", rows(new ExpandBomByMulType().expandBom(500L, 100L, BigDecimal.ONE, day, "A", 0L, 1L, 0L,
                21L, 1L, cache)));
        // below a component that has no rows of its own under it, nothing is kept
        assertEquals("", rows(new ExpandBomByMulType().expandBom(500L, 100L, BigDecimal.ONE, day, "A", 0L, 1L, 0L, 21L, 2L,
                cache)));
        assertEquals(3, cache.size(), cache.keySet().toString());
        // a configured code without a product configuration list: the config-BOM service fails, which stops the call
        JSONObject configCode = JSONObject.parseObject("{\"77\": \"0\"}");
        kd.bos.exception.KDBizException e = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
                () -> new ExpandBomByConfigBom().expandBom(configCode, 1L, day, BigDecimal.ONE, cache, 0L, 100L, false));
        org.junit.jupiter.api.Assertions.assertTrue(e.getMessage().contains("查询结果为空"), e.getMessage());
    }
}
