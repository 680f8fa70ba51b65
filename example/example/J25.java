package example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateBomBusiness;

/**
 * J25 Apply a change bill to BOMs: ECNUpdateBomBusiness.getInstance().execUpdate(bill), the bill
 * "pdm_bom_eco" loaded by id. args: {"billId": 900}
 */
public class J25 {

    public static Object run(JSONObject args) {
        // Loaded by id as a "pdm_bom_eco" bill, then handed whole to execUpdate.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getLong("billId"), "pdm_bom_eco");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", ECNUpdateBomBusiness.getInstance().execUpdate(bill));
        // Read after execUpdate: BOMs, change BOMs and change bills.
        out.put("saved", Start.saved("pdm_mftbom", "pdm_ecobom", "pdm_bom_eco"));
        return out;
    }
}
