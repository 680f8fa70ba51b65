package example;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * J35 estimate-ended record: EcoEstimateStatusUpdateUtils.addEsEndRecord(entry ids) writes one
 * "pdm_ecnesendrecord" per change BOM entry of the set whose estimate status is C; then the end
 * plug-in named by parameter ECNEstimateEndExecPlugin gets the same ids, created and called the way
 * the change utilities call it when an estimate ends (here DealEndPlugin, a downstream extension that
 * marks the records of the ended entries as dealt with). Prints the plug-in's answer and the records.
 * args: {"entryIds": [3001, 3002]}
 */
public class J35 {

    public static Object run(JSONObject args) throws Exception {
        Set<Long> ids = Start.ids(args, "entryIds");
        // The records are written before the plug-in runs, because the plug-in marks them.
        EcoEstimateStatusUpdateUtils.addEsEndRecord(ids);
        Map<String, Object> out = new LinkedHashMap<>();
        String pluginClass = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
        // The named class needs a no-argument constructor.
        Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        // A class of another type is created but never called, and "plugin" is then left out.
        if (plugin instanceof AbstractEstimateEndExtPlugin) {
            out.put("plugin", ((AbstractEstimateEndExtPlugin) plugin).exec(ids));
        }
        // The records are merged into the same map after "plugin".
        out.putAll(Start.saved("pdm_ecnesendrecord"));
        return out;
    }

    /** A downstream end plug-in: sets dealstatus B on the end records of the ended entries' materials. */
    public static class DealEndPlugin extends AbstractEstimateEndExtPlugin {
        @Override
        public String exec(Set<Long> idSet) {
            // Status C is checked again, so ids of entries not ended add no material.
            DynamicObjectCollection rows = QueryServiceHelper.query("pdm_ecobom", "entry.entrymaterialid.number number",
                    new QFilter[] {new QFilter("entry.id", "in", idSet), new QFilter("entry.estimatestatus", "=", "C")});
            // Several entries of one material give one number; insertion order is kept for the
            // message.
            Set<String> numbers = new LinkedHashSet<>();
            for (DynamicObject row : rows) {
                numbers.add(row.getString("number"));
            }
            // Matched by material number, so every record of those materials is set to B,
            // whichever entry wrote it.
            DynamicObject[] records = BusinessDataServiceHelper.load("pdm_ecnesendrecord", "id,materialnumber,dealstatus",
                    new QFilter[] {new QFilter("materialnumber", "in", numbers)});
            for (DynamicObject record : records) {
                record.set("dealstatus", "B");
            }
            SaveServiceHelper.save(records);
            // Counts records, not entries or materials.
            return records.length + " record(s) dealt with: " + numbers;
        }
    }
}
