package example;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;

/**
 * J24 route change -> affected operation plans, through GetEcoEffectManuftechBusiness.getInstance():
 * "preview" = genDiffManuftechData(routeIds, ecoBillIds, ecoRouteEntryIds, null) (the rows shown, main columns);
 * "auto" (default) = the preview, then autoCreateManuftechChange(..., "J24") which saves the effect order bill
 * and pushes the operation plan change bills "sfc_xmanftech"; "pentry" = createManuftechChangeByPentryId(pentryIds);
 * "key" = createManftechChangeByKey(ecoRouteEntryIds, isAll).
 * args: {"method": "auto", "routeIds": [400], "ecoBillIds": [910], "ecoRouteEntryIds": [8101], "pentryIds": [], "isAll": false}
 */
public class J24 {

    private static final String[] COLUMNS = {"technosfc", "ordertypesfc", "changetypesfc", "entrymodesfc",
        "beforeoprnosfc", "afteroprnosfc", "beforeoprworkcentersfc", "afteroprworkcentersfc", "afteropdescsfc",
        "operationqtysfc", "orderqtysfc", "oprqtysfc", "oprsourceentryidsfc", "remarksfc"};

    public static Object run(JSONObject args) {
        GetEcoEffectManuftechBusiness business = GetEcoEffectManuftechBusiness.getInstance();
        // A missing method means "auto". An unknown one, "loop" included, calls nothing and
        // returns only "saved".
        String method = args.getString("method") == null ? "auto" : args.getString("method");
        Map<String, Object> out = new LinkedHashMap<>();
        if ("preview".equals(method) || "auto".equals(method)) {
            // Ids are read with J23.ids, so missing keys give empty sets.
            List<Map<String, Object>> rows = business.genDiffManuftechData(J23.ids(args, "routeIds"),
                    J23.ids(args, "ecoBillIds"), J23.ids(args, "ecoRouteEntryIds"), null);
            out.put("preview", J23.columns(rows, COLUMNS));
            // Preview returns before any create call, so there is no "saved".
            if ("preview".equals(method)) {
                return out;
            }
            // Same id sets as the preview, with "J24" in place of the preview's null last
            // argument.
            out.put("result", business.autoCreateManuftechChange(J23.ids(args, "routeIds"), J23.ids(args, "ecoBillIds"),
                    J23.ids(args, "ecoRouteEntryIds"), "J24"));
        } else if ("pentry".equals(method)) {
            out.put("result", business.createManuftechChangeByPentryId(J23.ids(args, "pentryIds")));
        } else if ("key".equals(method)) {
            out.put("result", business.createManftechChangeByKey(J23.ids(args, "ecoRouteEntryIds"),
                    args.getBooleanValue("isAll")));
        }
        // Read after whichever call ran.
        out.put("saved", Start.saved("pdm_ecoeffectorderbill", "sfc_xmanftech"));
        return out;
    }
}
