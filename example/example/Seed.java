/*
 * Turns the seed's entity records into DynamicObjects, grouped by entity name, and saves each
 * entity's list. Loading takes two passes over shared state: fill walks every record, reference
 * and entry row, adding each reference to a list as owner, property and placeholder object. Once
 * all records exist, each placeholder is replaced by the seeded record with the same entity and
 * primary key, so a record may name one that appears later in the seed. A reference that matches
 * no seeded record keeps its placeholder, which holds only the fields written inline.
 */
package example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Turns the seed's entity records into DynamicObjects and saves them through SaveServiceHelper.save.
 * In a record: {"_entity": "bd_material", "id": 1} is a base-data reference (resolved to a copy of the
 * seeded record once all records are read); an array of objects is an entry (rows of type named by the
 * key), or a multi-select base-data value when its objects are references; integral numbers become Long,
 * decimals BigDecimal; a "yyyy-MM-dd[ HH:mm:ss]" text becomes a java.util.Date when its key ends in
 * "date" or "time".
 */
public class Seed {
    private static final String REF = "_entity";

    public static void load(JSONObject entities) {
        Map<String, List<DynamicObject>> records = new HashMap<>();
        List<Object[]> refs = new ArrayList<>();
        for (String entity : entities.keySet()) {
            List<DynamicObject> list = new ArrayList<>();
            JSONArray array = entities.getJSONArray(entity);
            for (int i = 0; i < array.size(); i++) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(obj, array.getJSONObject(i), refs);
                list.add(obj);
            }
            records.put(entity, list);
        }
        // references -> copies of the seeded records they name
        for (Object[] ref : refs) {
            DynamicObject owner = (DynamicObject) ref[0];
            DynamicObject target = (DynamicObject) ref[2];
            // The lookup uses the placeholder's type name, which reference took from "_entity" or
            // else from the property key.
            DynamicObject seeded = find(records, target.getDataEntityType().getName(), target.getPkValue());
            if (seeded != null) {
                owner.set((String) ref[1], MemStore.copy(seeded, seeded.getDynamicObjectType(), 0));
            }
        }
        // Saving runs once per entity in HashMap order, so entities have no fixed save order;
        // every reference is already resolved in memory before the first save.
        for (List<DynamicObject> list : records.values()) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject find(Map<String, List<DynamicObject>> records, String entity, Object pk) {
        List<DynamicObject> list = records.get(entity);
        if (list == null) {
            return null;
        }
        // Both sides pass through MemStore.key, so a match depends on that key rather than on
        // equals of the raw primary key objects.
        Object key = MemStore.key(pk);
        for (DynamicObject obj : list) {
            if (key.equals(MemStore.key(obj.getPkValue()))) {
                return obj;
            }
        }
        return null;
    }

    private static void fill(DynamicObject obj, JSONObject record, List<Object[]> refs) {
        for (String key : record.keySet()) {
            Object v = record.get(key);
            // "_entity" only names a reference's type and is not a property.
            if (REF.equals(key)) {
                continue;
            }
            // Any nested object is treated as a reference, never as a plain value.
            if (v instanceof JSONObject) {
                DynamicObject ref = reference((JSONObject) v, key, refs);
                obj.set(key, ref);
                refs.add(new Object[] {obj, key, ref});
            } else if (v instanceof JSONArray && isObjectArray((JSONArray) v)) {
                obj.set(key, collection(obj, key, (JSONArray) v, refs));
            } else if (v instanceof JSONArray) {
                obj.set(key, new ArrayList<Object>((JSONArray) v));
            } else {
                obj.set(key, scalar(key, v));
            }
        }
    }

    private static DynamicObject reference(JSONObject json, String key, List<Object[]> refs) {
        // For example, {"material": {"id": 1}} without "_entity" builds a "material" object with
        // id 1; fill then registers any references nested inside it.
        String entity = json.containsKey(REF) ? json.getString(REF) : key;
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(ref, json, refs);
        return ref;
    }

    private static DynamicObjectCollection collection(DynamicObject owner, String key, JSONArray array,
            List<Object[]> refs) {
        IDataEntityProperty prop = owner.getDynamicObjectType().getProperties().get(key);
        // If the owner's type declares the key as an entry, its item type is used; otherwise a new
        // type is named after the key.
        DynamicObjectType rowType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                : new DynamicObjectType(key);
        // Only the first element decides the kind of collection, and every later element is
        // handled the same way.
        boolean multiRef = array.getJSONObject(0).containsKey(REF);
        DynamicObjectCollection rows = multiRef ? new MulBasedataDynamicObjectCollection(rowType, owner)
                : new DynamicObjectCollection(rowType, owner);
        for (int i = 0; i < array.size(); i++) {
            DynamicObject row = new DynamicObject(rowType);
            if (multiRef) {
                DynamicObject ref = reference(array.getJSONObject(i), key, refs);
                row.set("fbasedataid", ref);
                // fbasedataid_id comes from the placeholder's id right away; resolution later
                // replaces only fbasedataid. For example, two bd_material references with ids 1
                // and 2 give two rows whose ids are 1 and 2.
                row.set("fbasedataid_id", ref.getPkValue());
                refs.add(new Object[] {row, "fbasedataid", ref});
            } else {
                fill(row, array.getJSONObject(i), refs);
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean isObjectArray(JSONArray array) {
        return !array.isEmpty() && array.get(0) instanceof JSONObject;
    }

    private static Object scalar(String key, Object v) {
        // Integral values are widened to Long, and a Long passes through unchanged at the end.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            // Building from toString keeps the decimal as written, so 0.1 becomes 0.1 and not its
            // binary expansion.
            return new BigDecimal(v.toString());
        }
        if (v instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) v).longValue();
        }
        String lower = key.toLowerCase();
        // The suffix check ignores case, so "BizDate" and "createtime" both qualify; text that
        // misses the pattern stays a String.
        if (v instanceof String && (lower.endsWith("date") || lower.endsWith("time"))) {
            String s = (String) v;
            if (s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                try {
                    // "2025-06-01" is 10 characters long and uses the date-only pattern, while
                    // "2025-06-01 08:30:00" is longer and uses the full pattern; both are read in
                    // the default time zone.
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("bad date in seed: " + key + "=" + s, e);
                }
            }
        }
        return v;
    }
}
