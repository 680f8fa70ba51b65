// Stand-in for the platform's data entity: a type plus values by property name (the real platform is not here).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;

@JSONType(ignores = {"dynamicObjectType", "dataEntityType", "parent", "pkValue"})
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    /** Set by DynamicObjectCollection.addNew on a new row of an entry type that has learned no field yet. */
    boolean anyProperty;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held, by property name (stand-in access for the store and queries). */
    public Map<String, Object> values() {
        return values;
    }

    /** For JSON output: the object prints as its values. */
    @JSONField(unwrapped = true)
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name) || anyProperty;
    }

    // An unknown property name gives null in this stub, unlike the platform's DynamicObject, which
    // throws when its type has no such property.
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                String rest = name.substring(dot + 1);
                if (!ref.values().containsKey(rest.split("\\.")[0])) {
                    DynamicObject stored = MemStore.find(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        return stored.get(rest);
                    }
                }
                return ref.get(rest);
            }
            return null;
        }
        IDataEntityProperty prop = type.findProperty(name);
        if (prop instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    // Any name is accepted here and added to the type on its first set, whereas the platform's
    // DynamicObject throws for a property its type does not define.
    public void set(String name, Object value) {
        if ("id".equals(name) && (value instanceof Integer || value instanceof Short)) {
            value = ((Number) value).longValue();
        }
        type.learn(name, value);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            rows.setParent(this);
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        // a reference set by its id: the stored record (or a reference holding the id) of the entity the
        // property is known to refer to
        IDataEntityProperty prop = type.findProperty(name);
        long id = v instanceof Number || (v instanceof String && ((String) v).matches("-?\\d{1,18}"))
                ? Values.toLong(v) : 0L;
        if (id != 0L && prop instanceof kd.bos.entity.property.BasedataProp
                && !((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId().isEmpty()) {
            String entity = ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId();
            DynamicObject stored = MemStore.get(entity, id);
            if (stored != null) {
                return stored;
            }
            DynamicObject ref = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", id);
            return ref;
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty prop = type.findProperty(name);
        DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        set(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
