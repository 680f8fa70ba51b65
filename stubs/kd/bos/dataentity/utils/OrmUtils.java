// Stand-in for the platform's ORM helper: deep clone of a data entity (the real platform is not here).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemStore;

public class OrmUtils {
    /** A deep copy (entries included); with clearPrimaryKeyValue the ids of the copy and its entry rows are reset to 0. */
    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty,
            boolean clearPrimaryKeyValue) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObjectType t = type instanceof DynamicObjectType ? (DynamicObjectType) type : src.getDynamicObjectType();
        // onlyDbProperty is ignored here. The platform then copies only stored properties.
        DynamicObject copy = MemStore.copy(src, t, 0);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        if (obj.values().containsKey("id")) {
            obj.set("id", 0L);
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
