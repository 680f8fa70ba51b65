package example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.mmc.pdm.business.ecoplatform.estimate.EstimateStartBusiness;

/**
 * J31 start an estimate run: new EstimateStartBusiness().start(planOrgId, schemeId, null, null), as
 * the estimate form does. The planning stand-in makes the run log and runs the steps that
 * "mrp_calplanconfig" lists for the run type. Prints the run log number, the run log's step rows,
 * the estimate results and the change BOM rows of t_fmm_ecobomentry.
 * args: {"planOrgId": 100, "schemeId": 901}
 */
public class J31 {

    public static Object run(JSONObject args) {
        // The last two arguments are null, as the estimate form passes them.
        String number = new EstimateStartBusiness().start(args.getLong("planOrgId"), args.getLong("schemeId"), null, null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("lognumber", number);
        // Each run log found overwrites "runlog", so only the last one is printed.
        for (DynamicObject runLog : MemStore.all("mrp_caculate_log")) {
            out.put("runlog", J32.runLog(runLog));
        }
        out.put("pdm_ecoestimate_result", J32.results());
        // Ordered by fentryid so repeated runs print rows in the same order.
        out.put("t_fmm_ecobomentry", J32.table("select fentryid, facttime, fvaliddate, fusedqty, festimatestatus"
                + " from t_fmm_ecobomentry order by fentryid"));
        return out;
    }
}
