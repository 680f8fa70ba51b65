package example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateRouteBusiness;

/**
 * J26 Apply a change bill to routes: ECNUpdateRouteBusiness.getInstance().execUpdate(bill), the
 * bill "pdm_bom_eco" (change type B) loaded by id. args: {"billId": 910}
 */
public class J26 {

    public static Object run(JSONObject args) {
        // Loaded by id as a "pdm_bom_eco" bill, then handed whole to execUpdate.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getLong("billId"), "pdm_bom_eco");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", ECNUpdateRouteBusiness.getInstance().execUpdate(bill));
        // Read after execUpdate: routes, change routes and change bills.
        out.put("saved", Start.saved("pdm_route", "pdm_ecoroute", "pdm_bom_eco"));
        return out;
    }
}
