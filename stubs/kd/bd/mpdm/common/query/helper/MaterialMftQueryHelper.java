// Stand-in for the master-data app's material production info (bd_materialmftinfo) lookup helper; the real app is not here.
package kd.bd.mpdm.common.query.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialMftQueryHelper {

    public static final String ENTITY = "bd_materialmftinfo";

    /** The production info with this id from the store, or null. */
    public static DynamicObject getDataCacheByID(Object mftId) {
        return BusinessDataServiceHelper.loadSingleFromCache(mftId, ENTITY);
    }

    /**
     * Production info of each material master (masterid) in the org (createorg), keyed by master
     * id; whatever its status. A master without one is absent from the map. No org: any org.
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> result = new HashMap<>(16);
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("masterid", "in", materialIds);
        if (orgId != null && orgId != 0L) {
            filter = filter.and(new QFilter("createorg", "=", orgId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,masterid", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            Long masterId = toId(row.get("masterid"));
            if (!result.containsKey(masterId)) {
                DynamicObject mft = getDataCacheByID(row.get("id"));
                if (mft != null) {
                    result.put(masterId, mft);
                }
            }
        }
        return result;
    }

    /** Production info of the material master in the org, or null. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null) {
            return null;
        }
        Long materialId = toId(material);
        Long orgId = org == null ? null : toId(org);
        return getDataCacheByMaterialSet(Collections.singleton(materialId), orgId).get(materialId);
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : Long.valueOf(value.toString());
    }
}
