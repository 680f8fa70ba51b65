// Stand-in for the platform's entry row list of a data entity (the real platform is not here).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType("") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        // with no metadata, an entry whose type no data has set a field of yet (id and seq aside) cannot
        // tell which fields its rows have, so its new row takes any
        row.anyProperty = getDynamicObjectType().getProperties().stream()
                .allMatch(p -> "id".equals(p.getName()) || "seq".equals(p.getName()));
        row.setParent(parent);
        add(row);
        // a new entry row carries its 1-based position as "seq", as rows of an entry always have one
        row.set("seq", size());
        return row;
    }
}
