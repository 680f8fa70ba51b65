// Stand-in for the platform's business data reader: fills references from the in-memory store (the real platform is not here).
package kd.bos.data;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.MemStore;

public class BusinessDataReader {
    /** Replaces each reference held by the objects (and their entry rows) with a copy of the stored object. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fill(row);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = MemStore.get(ref.getDataEntityType().getName(), ref.getPkValue());
                if (stored != null) {
                    obj.set(e.getKey(), stored);
                }
            }
        }
    }
}
