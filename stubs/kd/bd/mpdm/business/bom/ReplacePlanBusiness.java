// Stand-in for the master-data app's material replace plan (mpdm_replaceplan) business; the real app is not here.
package kd.bd.mpdm.business.bom;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplacePlanBusiness {

    /**
     * Whether the given BOM entries (pdm_mftbom entry ids) match the plan's main materials in
     * full: every entry's material (entrymaterialid) is a main material of the plan
     * (mainmaterentry.material.masterid) and every main material is on one of the entries.
     */
    public boolean checkBomEntryIdMatch(long replacePlanId, Set<Long> bomEntryIds) {
        if (bomEntryIds == null || bomEntryIds.isEmpty()) {
            return false;
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(replacePlanId, "mpdm_replaceplan");
        if (plan == null) {
            return false;
        }
        Set<Long> planMaterials = new HashSet<>(16);
        for (DynamicObject mmEntry : plan.getDynamicObjectCollection("mainmaterentry")) {
            DynamicObject mft = mmEntry.getDynamicObject("material");
            if (mft != null && mft.getDynamicObject("masterid") != null) {
                planMaterials.add(toId(mft.getDynamicObject("masterid")));
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_mftbom",
                "entry.id entryid,entry.entrymaterialid entrymaterialid",
                new QFilter[] {new QFilter("entry.id", "in", bomEntryIds)});
        Set<Long> entryMaterials = new HashSet<>(16);
        Set<Long> foundEntries = new HashSet<>(16);
        for (DynamicObject row : rows) {
            Long entryId = toId(row.get("entryid"));
            if (bomEntryIds.contains(entryId)) {
                foundEntries.add(entryId);
                entryMaterials.add(toId(row.get("entrymaterialid")));
            }
        }
        return foundEntries.size() == bomEntryIds.size() && !planMaterials.isEmpty()
                && planMaterials.equals(entryMaterials);
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.valueOf(value.toString());
    }
}
