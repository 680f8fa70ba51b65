// Stand-in for the platform's entity type with field lookup (the real platform is not here).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries (by field name). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** Finds a field of the entity or of one of its entries; "entry.field" looks in that entry. */
    @Override
    public IDataEntityProperty findProperty(String propName) {
        IDataEntityProperty p = super.findProperty(propName);
        if (p != null) {
            return p;
        }
        int dot = propName.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty entry = super.findProperty(propName.substring(0, dot));
            if (entry instanceof EntryProp) {
                return ((EntryProp) entry).getItemType().findProperty(propName.substring(dot + 1));
            }
            return null;
        }
        return getAllFields().get(propName);
    }
}
