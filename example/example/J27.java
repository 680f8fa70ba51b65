package example;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;

/**
 * J27 On audit of a change bill, carry implementation time and estimate status to the linked
 * change rows and BOM/route entries: kind "bom" = EcoUtils.updateStatusAndActTime(ecoBomIds, bill),
 * "cop" = EcoCopUtils.updateStatusAndActTime(ecoBomIds, bill), "route" =
 * EcoRouteUtils.updateStatusAndActTime(ecoRouteIds, bill); the ids are the bill's pentry
 * ecobomid / ecorouteid. args: {"kind": "bom", "billId": 920}
 */
public class J27 {

    /** The end plug-in named by parameter ECNEstimateEndExecPlugin: remembers the ids it was given. */
    public static class EndPlugin extends AbstractEstimateEndExtPlugin {
        /**
         * Static, so it outlives a run. run clears it first. TreeSet keeps the ids sorted and
         * unique.
         */
        public static final Set<Long> CALLED = new TreeSet<>();

        @Override
        public String exec(Set<Long> ecoEntryIds) {
            // Adds to what earlier calls in the same run recorded.
            CALLED.addAll(ecoEntryIds);
            return "ok";
        }
    }

    public static Object run(JSONObject args) {
        // Cleared first, so "endPlugin" shows only this run's ids.
        EndPlugin.CALLED.clear();
        // A missing kind means "bom". Any kind other than "route" or "cop" takes the bom branch.
        String kind = args.getString("kind") == null ? "bom" : args.getString("kind");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(args.getLong("billId"), "pdm_bom_eco");
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject pentry : bill.getDynamicObjectCollection("pentry")) {
            // The route kind reads ecorouteid, the others ecobomid. A row without one adds 0, and
            // repeats collapse.
            ids.add(pentry.getLong("route".equals(kind) ? "ecorouteid" : "ecobomid"));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if ("route".equals(kind)) {
            EcoRouteUtils.updateStatusAndActTime(ids, bill);
            out.put("saved", Start.saved("pdm_ecoroute_entryf7", "pdm_route", "pdm_ecochangelog"));
        } else if ("cop".equals(kind)) {
            EcoCopUtils.updateStatusAndActTime(ids, bill);
            out.put("saved", Start.saved("pdm_ecobomcopentry_f7", "pdm_ecochangelog"));
        } else {
            EcoUtils.updateStatusAndActTime(ids, bill);
            out.put("saved", Start.saved("pdm_ecobom_entryf7", "pdm_mftbom", "pdm_ecochangelog", "pdm_ecnesendrecord"));
        }
        // Empty when exec was not called during this run.
        out.put("endPlugin", EndPlugin.CALLED);
        return out;
    }
}
