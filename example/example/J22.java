package example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.ecoplatform.EcoChangeBillCreateBusiness;

/**
 * J22 Create a change bill from JSON: new EcoChangeBillCreateBusiness().createBill(json), where json is the
 * text of args "bill"; returns {status, msg, data{billid, billno, billstatus}} plus the change bills
 * ("pdm_bom_eco") and change BOMs ("pdm_ecobom") now in the store.
 */
public class J22 {

    public static Object run(JSONObject args) {
        JSONObject bill = args.getJSONObject("bill");
        // A missing "bill" passes null. Otherwise the object goes in as JSON text.
        JSONObject result = new EcoChangeBillCreateBusiness().createBill(bill == null ? null : bill.toJSONString());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", result);
        // Read after createBill, so it shows what the call stored.
        out.put("saved", Start.saved("pdm_bom_eco", "pdm_ecobom"));
        return out;
    }
}
