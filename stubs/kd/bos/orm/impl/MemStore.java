// Stand-in for the platform's ORM store: one in-memory map entity name -> id -> object (the real platform is not here).
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;

public final class MemStore {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private MemStore() {
    }

    /**
     * Saves a copy of the object; gives ids (and entry row ids / seq) where they are 0 or null, and a new
     * record of an entity that has them its creator (the current user) and createtime where they are empty.
     */
    public static void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (find(entity, obj.values().get("id")) == null) {
            DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
            if (props.containsKey("creator") && Values.toLong(obj.get("creator")) == 0L) {
                obj.set("creator", RequestContext.get().getCurrUserId());
            }
            if (props.containsKey("createtime") && obj.get("createtime") == null) {
                obj.set("createtime", new java.util.Date());
            }
        }
        assignIds(obj);
        JSONObject view = view(entity);
        if (view != null) {
            putViewRow(view, obj);
            return;
        }
        keep(entity, copy(obj, EntityMetadataCache.getDataEntityType(entity), 0));
        TableSync.push(obj);
    }

    /** Stand-in internal: stores the object itself, its tables left as they are. */
    static void keep(String entity, DynamicObject obj) {
        synchronized (STORE) {
            STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), obj);
        }
    }

    /** Stand-in internal: drops the stored object, its tables left as they are. */
    static void forget(String entity, Object pk) {
        synchronized (STORE) {
            Map<Object, DynamicObject> map = STORE.get(entity);
            if (map != null) {
                map.remove(key(pk));
            }
        }
    }

    /**
     * An entry view (metadata {"view": entity, "entry": entry, "names": {view field: source}}) shows each row of
     * the entity's entry as a record: the row's fields, and each named field from its source, "id" (the row's
     * id), "seq", "parent.FIELD" (a field of the row's header) or a field of the row. Null for an entity.
     */
    private static JSONObject view(String entity) {
        JSONObject meta = EntityMetadataCache.metadata(entity);
        return meta == null || !meta.containsKey("view") ? null : meta;
    }

    private static DynamicObject viewRecord(String entity, JSONObject view, DynamicObject header, DynamicObject row) {
        JSONObject names = view.getJSONObject("names");
        DynamicObject rec = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (!names.containsValue(e.getKey()) || names.containsKey(e.getKey())) {
                rec.set(e.getKey(), e.getValue());
            }
        }
        for (String name : names.keySet()) {
            String source = names.getString(name);
            rec.set(name, source.startsWith("parent.") ? header.get(source.substring(7)) : row.get(source));
        }
        rec.set("id", row.getPkValue());
        return rec;
    }

    private static List<DynamicObject> viewRecords(String entity, JSONObject view, Object pk) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject header : raw(view.getString("view"))) {
            for (DynamicObject row : header.getDynamicObjectCollection(view.getString("entry"))) {
                if (pk == null || key(pk).equals(key(row.getPkValue()))) {
                    list.add(viewRecord(entity, view, header, row));
                }
            }
        }
        return list;
    }

    /** Saves a view record into its row of the entity (a new row of the header its parent id names). */
    private static void putViewRow(JSONObject view, DynamicObject rec) {
        String entity = view.getString("view");
        String entry = view.getString("entry");
        JSONObject names = view.getJSONObject("names");
        DynamicObject header = null;
        for (DynamicObject h : raw(entity)) {
            if (h.getDynamicObjectCollection(entry).stream().anyMatch(r -> key(rec.getPkValue()).equals(key(r.getPkValue())))) {
                header = h;
            }
        }
        if (header == null) {
            Object parentId = null;
            for (String name : names.keySet()) {
                if ("parent.id".equals(names.getString(name))) {
                    parentId = rec.get(name);
                }
            }
            header = find(entity, parentId);
            if (header == null) {
                header = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                header.set("id", key(parentId));
            }
        }
        header = copy(header, EntityMetadataCache.getDataEntityType(entity), 0);
        DynamicObjectCollection rows = header.getDynamicObjectCollection(entry);
        DynamicObject row = rows.stream().filter(r -> key(rec.getPkValue()).equals(key(r.getPkValue()))).reduce((a, b) -> b)
                .orElseGet(rows::addNew);
        for (Map.Entry<String, Object> e : rec.values().entrySet()) {
            String source = names.containsKey(e.getKey()) ? names.getString(e.getKey()) : e.getKey();
            if (!source.startsWith("parent.")) {
                row.set(source, e.getValue());
            }
        }
        put(header);
    }

    /** A copy of the stored object, its references filled from the store; null when absent. */
    public static DynamicObject get(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : copy(stored, EntityMetadataCache.getDataEntityType(entity), 2);
    }

    /** Copies of every stored object of the entity. */
    public static Collection<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : raw(entity)) {
            list.add(copy(stored, EntityMetadataCache.getDataEntityType(entity), 2));
        }
        return list;
    }

    public static void clear() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    /** Stand-in internal: the stored object itself (read only), or null. */
    public static DynamicObject find(String entity, Object pk) {
        JSONObject view = view(entity);
        if (view != null) {
            List<DynamicObject> recs = pk == null ? new ArrayList<>() : viewRecords(entity, view, pk);
            return recs.isEmpty() ? null : recs.get(0);
        }
        synchronized (STORE) {
            Map<Object, DynamicObject> map = STORE.get(entity);
            return map == null || pk == null ? null : map.get(key(pk));
        }
    }

    /** Stand-in internal: the stored objects themselves (read only). */
    public static List<DynamicObject> raw(String entity) {
        JSONObject view = view(entity);
        if (view != null) {
            return viewRecords(entity, view, null);
        }
        synchronized (STORE) {
            Map<Object, DynamicObject> map = STORE.get(entity);
            return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
        }
    }

    public static boolean remove(String entity, Object pk) {
        JSONObject view = view(entity);
        if (view != null) {
            for (DynamicObject h : raw(view.getString("view"))) {
                if (h.getDynamicObjectCollection(view.getString("entry")).stream().anyMatch(r -> key(pk).equals(key(r.getPkValue())))) {
                    DynamicObject header = copy(h, h.getDynamicObjectType(), 0);
                    header.getDynamicObjectCollection(view.getString("entry")).removeIf(r -> key(pk).equals(key(r.getPkValue())));
                    put(header);
                    return true;
                }
            }
            return false;
        }
        boolean removed;
        synchronized (STORE) {
            Map<Object, DynamicObject> map = STORE.get(entity);
            removed = map != null && map.remove(key(pk)) != null;
        }
        TableSync.delete(entity, pk);
        return removed;
    }

    /** Ids compare by value: any integral number or numeric text becomes a Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.values().get("id");
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)
                    && !(v instanceof LocaleDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getLong("seq") == 0L) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /**
     * Deep copy into the given type. Entries are copied row by row; a reference is copied and, while
     * refDepth &gt; 0, replaced by the stored object of its type and id when there is one.
     */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, int refDepth) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            dst.set(e.getKey(), copyValue(e.getKey(), e.getValue(), type, refDepth));
        }
        return dst;
    }

    private static Object copyValue(String name, Object v, DynamicObjectType ownerType, int refDepth) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            IDataEntityProperty prop = ownerType.getProperties().get(name);
            DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType()
                    : src.getDynamicObjectType();
            DynamicObjectCollection dst;
            if (v instanceof MulBasedataDynamicObjectCollection) {
                dst = new MulBasedataDynamicObjectCollection(itemType, null);
            } else if (v instanceof LocaleDynamicObjectCollection) {
                dst = new LocaleDynamicObjectCollection(itemType, null);
            } else {
                dst = new DynamicObjectCollection(itemType, null);
            }
            for (DynamicObject row : src) {
                dst.add(copy(row, itemType, refDepth));
            }
            return dst;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String refEntity = ref.getDataEntityType().getName();
            DynamicObjectType refType = refEntity.isEmpty() ? ref.getDynamicObjectType()
                    : EntityMetadataCache.getDataEntityType(refEntity);
            if (refDepth > 0) {
                DynamicObject stored = find(refEntity, ref.getPkValue());
                if (stored != null) {
                    return copy(stored, refType, refDepth - 1);
                }
            }
            return copy(ref, refType, refDepth);
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }
}
