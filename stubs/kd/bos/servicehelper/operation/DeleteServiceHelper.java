// Stand-in for the platform's delete helper over the in-memory store (the real platform is not here).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.MemQuery;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the objects that match the filters; returns how many went. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject h : MemQuery.headers(entityName, filters, null)) {
            if (MemStore.remove(entityName, h.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemStore.remove(type.getName(), pk);
        }
    }
}
