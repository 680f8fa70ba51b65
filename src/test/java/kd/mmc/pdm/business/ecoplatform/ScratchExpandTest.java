package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.algo.DataSet;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

class ScratchExpandTest {
    @Test
    void scratch() throws Exception {
        JSONObject seed = JSON.parseObject("{\"user\":1,\"org\":100,\"entities\":{"
            + "\"bd_material\":[{\"id\":1,\"number\":\"P1\"},{\"id\":2,\"number\":\"S1\"},{\"id\":3,\"number\":\"C3\"}],"
            + "\"pdm_mftbom\":[{\"id\":500,\"number\":\"B1\",\"status\":\"C\",\"enable\":\"1\",\"configuredcode\":0,\"auxproperty\":0,\"version\":0,\"replaceno\":0,\"type\":0,\"materialid\":{\"_entity\":\"bd_material\",\"id\":1},\"material\":11,"
            + "\"entry\":[{\"id\":5001,\"seq\":1,\"entrymaterialid\":{\"_entity\":\"bd_material\",\"id\":2},\"entrymaterial\":12,\"entryqtynumerator\":2.0,\"entryqtydenominator\":1.0,\"entryfixscrap\":0.0,\"entryscraprate\":0.0,\"entryconfiguredcode\":0,\"entryauxproperty\":0,\"entryversion\":0,\"entryqtytype\":\"A\",\"entrytype\":\"A\",\"entryisjumplevel\":true,\"entryvaliddate\":\"2026-01-01\",\"entryinvaliddate\":\"2099-01-01\"}]},"
            + "{\"id\":520,\"number\":\"B2\",\"status\":\"C\",\"enable\":\"1\",\"configuredcode\":0,\"auxproperty\":0,\"version\":0,\"replaceno\":0,\"type\":0,\"materialid\":{\"_entity\":\"bd_material\",\"id\":2},\"material\":12,"
            + "\"entry\":[{\"id\":5201,\"seq\":1,\"entrymaterialid\":{\"_entity\":\"bd_material\",\"id\":3},\"entrymaterial\":13,\"entryqtynumerator\":3.0,\"entryqtydenominator\":1.0,\"entryfixscrap\":0.0,\"entryscraprate\":0.0,\"entryconfiguredcode\":0,\"entryauxproperty\":0,\"entryversion\":0,\"entryqtytype\":\"A\",\"entrytype\":\"A\",\"entryvaliddate\":\"2026-01-01\",\"entryinvaliddate\":\"2099-01-01\"}]}]}}");
        Start.run("J23", seed.fluentPut("args", new JSONObject().fluentPut("method", "none")));
        System.out.println("MFG " + JSON.toJSONString(new ExpandBomByMfgBom().expandBom(500L, new BigDecimal("2"), new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"), "A", 0L, new java.util.HashMap<>())));
        BomForwardSearchBusiness b = new BomForwardSearchBusiness("false", BigDecimal.ONE, false);
        kd.bos.orm.query.QFilter[] g = {new kd.bos.orm.query.QFilter("id", "=", 500L)};
        DataSet level = b.getLeverDate(g);
        List<Map<String, Object>> list = MMCUtils.parseToList(level.copy());
        System.out.println("LEVEL " + list.size());
        DataSet back = MMCUtils.parseToDataSet(b, list, level.getRowMeta());
        System.out.println("BACK " + MMCUtils.parseToList(back).size());
        DataSet ds = b.getDataSet(new kd.bos.orm.query.QFilter[0], g, "A", true, new java.util.Date(), null, "", "", 0L, 0L, true);
        System.out.println("DS " + MMCUtils.parseToList(ds));
    }
}
