// Stand-in internal (the real platform is not here): keeps an entity's records and the rows of its SQL tables as one, where the entities' metadata names the table and columns.
package kd.bos.orm.impl;

import java.io.File;
import java.net.URL;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * A level of an entity (its header, or an entry) that the metadata maps to a table: "table", "columns"
 * (field -> column, "id" the key column) and, for an entry, "parent" (the column holding the header id).
 * An ORM save writes the mapped columns of the record and its entry rows (an empty value as the platform
 * writes it); an SQL write to a mapped table is read back into the stored records (a row no record has makes
 * one, a record no row has is gone; a column's empty value leaves an empty field as it is).
 */
public final class TableSync {
    private static final DBRoute ROUTE = new DBRoute("sync");
    private static final Pattern WRITE = Pattern.compile(
            "^\\s*(?:/\\*dialect\\*/)?\\s*(?:insert\\s+into|update|delete\\s+from|merge\\s+into)\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);
    private static final ThreadLocal<Boolean> PUSHING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /** table -> {entity, entry name or null, the level's metadata} */
    private static Map<String, Object[]> tables;
    private static final Map<String, Map<String, Object>> DEFAULTS = new java.util.concurrent.ConcurrentHashMap<>();

    private TableSync() {
    }

    private static synchronized Map<String, Object[]> tables() {
        if (tables == null) {
            tables = new HashMap<>();
            try {
                Enumeration<URL> dirs = TableSync.class.getClassLoader().getResources("entities");
                while (dirs.hasMoreElements()) {
                    File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        String entity = f.getName().substring(0, f.getName().length() - 5);
                        JSONObject meta = EntityMetadataCache.metadata(entity);
                        register(entity, null, meta);
                        JSONObject entries = meta.getJSONObject("entries");
                        for (String entry : entries == null ? new HashSet<String>() : entries.keySet()) {
                            register(entity, entry, entries.getJSONObject(entry));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("entities' metadata", e);
            }
        }
        return tables;
    }

    private static void register(String entity, String entry, JSONObject level) {
        if (level.containsKey("table")) {
            tables.put(level.getString("table").toLowerCase(Locale.ROOT), new Object[] {entity, entry, level});
        }
    }

    /** After an ORM save: the record's mapped columns and those of its entry rows, in their tables. */
    public static void push(DynamicObject header) {
        String entity = header.getDataEntityType().getName();
        JSONObject meta = EntityMetadataCache.metadata(entity);
        if (meta == null || tables().isEmpty()) {
            return;
        }
        PUSHING.set(Boolean.TRUE);
        try {
            if (meta.containsKey("table")) {
                write(meta, header, null);
            }
            JSONObject entries = meta.getJSONObject("entries");
            for (String entry : entries == null ? new HashSet<String>() : entries.keySet()) {
                JSONObject level = entries.getJSONObject(entry);
                if (level.containsKey("table")) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject row : header.getDynamicObjectCollection(entry)) {
                        write(level, row, header.getPkValue());
                        ids.add(MemStore.key(row.getPkValue()));
                    }
                    deleteOthers(level, header.getPkValue(), ids);
                }
            }
        } finally {
            PUSHING.set(Boolean.FALSE);
        }
    }

    /** After an ORM delete: the record's rows and its entry rows leave their tables. */
    public static void delete(String entity, Object pk) {
        JSONObject meta = EntityMetadataCache.metadata(entity);
        if (meta == null) {
            return;
        }
        PUSHING.set(Boolean.TRUE);
        try {
            if (meta.containsKey("table")) {
                DB.execute(ROUTE, "delete from " + meta.getString("table") + " where "
                        + meta.getJSONObject("columns").getString("id") + " = ?", new Object[] {MemStore.key(pk)});
            }
            JSONObject entries = meta.getJSONObject("entries");
            for (String entry : entries == null ? new HashSet<String>() : entries.keySet()) {
                if (entries.getJSONObject(entry).containsKey("table")) {
                    deleteOthers(entries.getJSONObject(entry), pk, new ArrayList<>());
                }
            }
        } finally {
            PUSHING.set(Boolean.FALSE);
        }
    }

    private static void write(JSONObject level, DynamicObject obj, Object parentId) {
        JSONObject columns = level.getJSONObject("columns");
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, Object> defaults = defaults(level.getString("table"));
        for (String field : columns.keySet()) {
            Object v = column(obj.get(field));
            cols.add(columns.getString(field));
            values.add(v == null ? defaults.get(columns.getString(field).toLowerCase(Locale.ROOT)) : v);
        }
        if (parentId != null) {
            cols.add(level.getString("parent"));
            values.add(MemStore.key(parentId));
        }
        DB.execute(ROUTE, "merge into " + level.getString("table") + " (" + String.join(", ", cols) + ") key ("
                + columns.getString("id") + ") values (" + "?, ".repeat(cols.size() - 1) + "?)", values.toArray());
    }

    private static void deleteOthers(JSONObject level, Object parentId, List<Object> keep) {
        StringBuilder sql = new StringBuilder("delete from " + level.getString("table") + " where "
                + level.getString("parent") + " = ?");
        List<Object> params = new ArrayList<>();
        params.add(MemStore.key(parentId));
        if (!keep.isEmpty()) {
            sql.append(" and ").append(level.getJSONObject("columns").getString("id")).append(" not in (")
                    .append("?, ".repeat(keep.size() - 1)).append("?)");
            params.addAll(keep);
        }
        DB.execute(ROUTE, sql.toString(), params.toArray());
    }

    /** Per column of the table, what the platform writes for an empty value: " " for text, 0 for a number. */
    private static Map<String, Object> defaults(String table) {
        return DEFAULTS.computeIfAbsent(table.toLowerCase(Locale.ROOT), t -> DB.query(ROUTE, new SqlBuilder().append(
                "select column_name, data_type from information_schema.columns where lower(table_name) = ?", t),
                (ResultSet rs) -> {
                    Map<String, Object> map = new HashMap<>();
                    while (rs.next()) {
                        String type = rs.getString(2).toUpperCase(Locale.ROOT);
                        map.put(rs.getString(1).toLowerCase(Locale.ROOT), type.contains("CHAR") || type.contains("LOB")
                                ? " " : type.contains("INT") || type.contains("NUMERIC") || type.contains("DECIMAL") ? 0 : null);
                    }
                    return map;
                }));
    }

    /** A field's value as its column holds it: a reference by its id, a yes/no as "1"/"0". */
    private static Object column(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v instanceof LocaleString ? v.toString() : Values.plain(v);
    }

    /** After SQL that writes a table (the start's seed rows too): a mapped table is read back into the store. */
    public static void afterWrite(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (PUSHING.get() || !m.find()) {
            return;
        }
        Object[] mapping = tables().get(m.group(1).toLowerCase(Locale.ROOT));
        if (mapping != null) {
            pull((String) mapping[0], (String) mapping[1], (JSONObject) mapping[2]);
        }
    }

    private static void pull(String entity, String entry, JSONObject level) {
        JSONObject columns = level.getJSONObject("columns");
        JSONObject refs = level.containsKey("refs") ? level.getJSONObject("refs") : new JSONObject();
        List<String> fields = new ArrayList<>(columns.keySet());
        StringBuilder select = new StringBuilder("select ");
        for (String field : fields) {
            select.append(columns.getString(field)).append(", ");
        }
        select.append(entry == null ? columns.getString("id") : level.getString("parent"))
                .append(" from ").append(level.getString("table"));
        List<Object[]> rows = DB.query(ROUTE, select.toString(), (ResultSet rs) -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.size() + 1];
                for (int i = 0; i < values.length; i++) {
                    Object v = rs.getObject(i + 1);
                    values[i] = v instanceof Clob ? rs.getString(i + 1)
                            : v instanceof java.sql.Timestamp ? new java.util.Date(((java.util.Date) v).getTime()) : v;
                }
                list.add(values);
            }
            return list;
        });
        Map<Object, DynamicObject> headers = new HashMap<>();
        for (DynamicObject h : MemStore.raw(entity)) {
            headers.put(MemStore.key(h.getPkValue()), h);
        }
        Set<Object> seen = new HashSet<>();
        Set<DynamicObject> changed = new HashSet<>();
        for (Object[] row : rows) {
            Object id = MemStore.key(row[fields.indexOf("id")]);
            Object headerId = MemStore.key(row[fields.size()]);
            DynamicObject header = headers.get(headerId);
            if (header == null) {
                header = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                header.set("id", headerId);
                headers.put(headerId, header);
            }
            DynamicObject target = header;
            if (entry != null) {
                target = null;
                DynamicObjectCollection coll = header.getDynamicObjectCollection(entry);
                for (DynamicObject r : coll) {
                    if (id.equals(MemStore.key(r.getPkValue()))) {
                        target = r;
                    }
                }
                if (target == null) {
                    target = new DynamicObject(((EntryProp) header.getDataEntityType().getProperties().get(entry))
                            .getItemType());
                    coll.add(target);
                }
            }
            for (int i = 0; i < fields.size(); i++) {
                set(target, fields.get(i), row[i], refs.getString(fields.get(i)));
            }
            seen.add(id);
            changed.add(header);
        }
        for (DynamicObject header : headers.values()) {
            if (entry == null && !seen.contains(MemStore.key(header.getPkValue()))) {
                MemStore.forget(entity, header.getPkValue());
            } else if (entry != null) {
                if (header.getDynamicObjectCollection(entry).removeIf(r -> !seen.contains(MemStore.key(r.getPkValue())))) {
                    changed.add(header);
                }
            }
        }
        for (DynamicObject header : changed) {
            MemStore.keep(entity, header);
        }
    }

    private static boolean empty(Object v) {
        return v == null || v.toString().trim().isEmpty() || v instanceof Number && Values.toBigDecimal(v).signum() == 0;
    }

    /** Sets a field from its column; a value that means the same as the field's keeps the field's own. */
    private static void set(DynamicObject obj, String field, Object value, String refEntity) {
        Object old = obj.get(field);
        if (refEntity != null) {
            long id = Values.toLong(value);
            if (Values.toLong(old) != id) {
                DynamicObject ref = null;
                if (id != 0L) {
                    ref = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                    ref.set("id", id);
                }
                obj.set(field, ref);
            }
        } else if (!Values.same(old, value) && !(empty(old) && empty(value))) {
            obj.set(field, "id".equals(field) ? MemStore.key(value) : value);
        }
    }
}
