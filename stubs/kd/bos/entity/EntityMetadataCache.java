// Stand-in for the platform's metadata cache: one shared type per entity name; an entity listed in the entities' metadata (entities/<name>.json on the class path) has its fields, entries and reference targets from the start, any other learns its fields from the data (the real platform is not here).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<JSONObject>> METADATA = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            MainEntityType type = new MainEntityType(name);
            JSONObject meta = metadata(name);
            if (meta != null) {
                define(type, meta);
            }
            return type;
        });
    }

    /** Forgets the types and what they learned (a new run of the start). */
    public static void clear() {
        TYPES.clear();
    }

    /** The entity's metadata file (read once, not to be changed), or null when the entity is not listed. */
    public static JSONObject metadata(String entityName) {
        return METADATA.computeIfAbsent(entityName, name -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities/" + name + ".json")) {
                return Optional.ofNullable(in == null ? null
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException("entity metadata of " + name, e);
            }
        }).orElse(null);
    }

    /** Gives the type the plain fields, the reference fields (name -> referred entity) and the entries listed. */
    private static void define(DynamicObjectType type, JSONObject meta) {
        if (meta.containsKey("fields")) {
            for (String field : meta.getJSONArray("fields").toJavaList(String.class)) {
                add(type, new FieldProp(field));
            }
        }
        JSONObject refs = meta.containsKey("refs") ? meta.getJSONObject("refs") : new JSONObject();
        for (String field : refs.keySet()) {
            add(type, new BasedataProp(field, refs.getString(field)));
        }
        JSONObject entries = meta.containsKey("entries") ? meta.getJSONObject("entries") : new JSONObject();
        for (String entry : entries.keySet()) {
            DynamicObjectType itemType = new DynamicObjectType(entry);
            define(itemType, entries.getJSONObject(entry));
            add(type, new EntryProp(entry, itemType));
        }
    }

    private static void add(DynamicObjectType type, DynamicProperty prop) {
        prop.setParent(type);
        type.getProperties().add(prop);
    }
}
