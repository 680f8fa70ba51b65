// Stand-in for the platform's primary-key sequence reader (the real platform is not here).
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class SequenceReader {
    /**
     * Ignores the route; ids come from ID.genLongId, not a database sequence.
     */
    public SequenceReader(DBRoute route) {
    }

    /** Gives an id to each object, and its entry rows, whose id is 0 or unset. */
    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            setKeys((DynamicObject) o);
        }
    }

    private static void setKeys(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)
                    && !(v instanceof LocaleDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    setKeys(row);
                }
            }
        }
    }
}
