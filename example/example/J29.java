package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;

/**
 * J29 Implementation-time validation of the change rows of one change bill (args "billId"): for each product
 * row, the change BOM's material rows ("entry", acttime) through ActTimeValidataBusiness, its co-product rows
 * ("copentry", copacttime) through ActTimeCopValidataBusiness, and the change route's operation rows
 * ("pdm_ecoroute_entryf7" of the row's ecorouteid, acttime) through ActTimeRouteValidataBusiness, each
 * .getInstance().checkValidData(actTime, row, billno, billId, billstatus). Returns one line per row with the
 * message ("" = valid).
 */
public class J29 {

    public static Object run(JSONObject args) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getLong("billId"), "pdm_bom_eco");
        String billNo = bill.getString("billno");
        // The bill's own id, boxed, passed to every check.
        Long billId = bill.getLong("id");
        String status = bill.getString("billstatus");
        List<Object> out = new ArrayList<>();
        for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
            // 0 means the row has no change BOM, so the BOM and co-product checks are skipped.
            if (pentry.getLong("ecobomid") != 0L) {
                // Loaded for each product row. Two rows naming one change BOM validate its rows
                // twice.
                DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(pentry.getLong("ecobomid"), "pdm_ecobom");
                for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
                    out.add(line("bom", row, ActTimeValidataBusiness.getInstance()
                            .checkValidData(row.getDate("acttime"), row, billNo, billId, status)));
                }
                for (DynamicObject row : ecoBom.getDynamicObjectCollection("copentry")) {
                    out.add(line("cop", row, ActTimeCopValidataBusiness.getInstance()
                            .checkValidData(row.getDate("copacttime"), row, billNo, billId, status)));
                }
            }
            // Independent of the BOM branch. A row with both ids gets both kinds of lines.
            if (pentry.getLong("ecorouteid") != 0L) {
                // The operation rows are queried by ecorouteid with only the listed fields, not
                // loaded as one object.
                DynamicObject[] rows = BusinessDataServiceHelper.load("pdm_ecoroute_entryf7",
                        "entryid,entrymode,parent,operationno,entryvaliddate,entryinvaliddate,acttime,oldprocessentryid,newprocessentryid",
                        new QFilter[] {new QFilter("ecorouteid", "=", pentry.getLong("ecorouteid"))});
                for (DynamicObject row : rows) {
                    out.add(line("route", row, ActTimeRouteValidataBusiness.getInstance()
                            .checkValidData(row.getDate("acttime"), row, billNo, billId, status)));
                }
            }
        }
        return out;
    }

    /**
     * One line per checked row. The message "" means the row is valid.
     */
    private static Map<String, Object> line(String kind, DynamicObject row, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("kind", kind);
        map.put("row", row.getPkValue());
        map.put("message", message);
        return map;
    }
}
