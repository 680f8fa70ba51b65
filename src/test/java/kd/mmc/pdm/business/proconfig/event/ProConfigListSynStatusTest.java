package kd.mmc.pdm.business.proconfig.event;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J7: sales order audit / unaudit events carried to the product configurations' status. */
@SuppressWarnings("unchecked")
class ProConfigListSynStatusTest {

    private static String statusAfter(String events) throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) Start.run("J7",
            seed("j7_salorderstatus.json").fluentPut("args", JSON.parseObject("{\"events\": " + events + "}")));
        return JSON.toJSONString(out.get(out.size() - 1).get("status"));
    }

    /** Audit sets C; unaudit sets A back only where the configuration's BOM does not exist. */
    @Test
    void j7AuditThenUnauditKeepsConfigurationsWithABom() throws Exception {
        List<Map<String, Object>> out = (List<Map<String, Object>>) Start.run("J7", seed("j7_salorderstatus.json"));
        // The first event audits: PC-501 and PC-502 go to C, and PC-503 stays A.
        assertEquals("{\"PC-501\":\"C\",\"PC-502\":\"C\",\"PC-503\":\"A\"}", JSON.toJSONString(out.get(0).get("status")));
        // After the unaudit, PC-502 goes back to A, while PC-501, whose BOM exists, stays C.
        assertEquals("{\"PC-501\":\"C\",\"PC-502\":\"A\",\"PC-503\":\"A\"}", JSON.toJSONString(out.get(1).get("status")));
    }

    /** bizvalid acts as audit; other operations and other entities change nothing. */
    @Test
    void onlyAuditUnauditAndBizvalidOnSalesOrdersCount() throws Exception {
        // bizvalid on sm_xssalorder with key 2 sets the same statuses as an audit.
        assertEquals("{\"PC-501\":\"C\",\"PC-502\":\"C\",\"PC-503\":\"A\"}",
            statusAfter("[{\"entity\": \"sm_xssalorder\", \"operation\": \"bizvalid\", \"keys\": [\"2\"]}]"));
        // A save, and an audit on another entity, leave every configuration at A.
        assertEquals("{\"PC-501\":\"A\",\"PC-502\":\"A\",\"PC-503\":\"A\"}",
            statusAfter("[{\"entity\": \"sm_salorder\", \"operation\": \"save\", \"keys\": [\"1\"]},"
                + "{\"entity\": \"pm_purorder\", \"operation\": \"audit\", \"keys\": [\"1\"]}]"));
    }
}
