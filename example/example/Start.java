package example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * The start: plays the platform's part for one job. Creates the SQL tables from the shipped schema,
 * loads the seed (entity records into the ORM stand-in, rows into the SQL tables, user and org, the
 * module parameters set for the run as system properties "pdm.param.KEY"),
 * calls the job (class example.J&lt;n&gt;) and prints its result as JSON.
 * Usage: JOB SEED.json, e.g. J1 example/data/j1_formula.json
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: JOB SEED.json");
            System.exit(2);
        }
        Object result = run(args[0], readSeed(Paths.get(args[1])));
        // WriteMapNullValue keeps null fields, e.g. J9's uncached keys;
        // DisableCircularReferenceDetect prints shared objects in full instead of "$ref" markers.
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect));
        System.exit(0);
    }

    /** The seed file of that name in example/data (the tests' seeds). */
    public static JSONObject seed(String name) throws IOException {
        return readSeed(Paths.get("example/data", name));
    }

    private static JSONObject readSeed(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static final Set<String> PARAMS_SET = new HashSet<>();

    /** Prepares the platform's state from the seed and runs the job; tests call this too. */
    public static Object run(String job, JSONObject seed) throws Exception {
        // Every run starts from empty stores, caches and code rule counters, so tests can call run
        // one after another.
        MemStore.clear();
        EntityMetadataCache.clear();
        CacheFactory.clearAll();
        CodeRuleServiceHelper.reset();
        createTables();
        // The previous run's parameters are cleared first, so a key this seed does not set cannot
        // carry over from an earlier seed.
        for (String key : PARAMS_SET) {
            System.clearProperty(key);
        }
        PARAMS_SET.clear();
        JSONObject params = seed.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                System.setProperty("pdm.param." + key, params.getString(key));
                PARAMS_SET.add("pdm.param." + key);
            }
        }
        // A seed without "user" or "org" gives 0.
        RequestContext.get().setCurrUserId(seed.getLongValue("user"));
        RequestContext.get().setOrgId(seed.getLongValue("org"));
        if (seed.containsKey("entities")) {
            Seed.load(seed.getJSONObject("entities"));
        }
        JSONObject tables = seed.getJSONObject("tables");
        if (tables != null) {
            for (String table : tables.keySet()) {
                insertRows(table, tables.getJSONArray(table));
            }
        }
        // Without "args" the job gets an empty object; the job is found by name, e.g. J7 calls
        // example.J7.run(JSONObject).
        JSONObject jobArgs = seed.containsKey("args") ? seed.getJSONObject("args") : new JSONObject();
        // An exception thrown by the job arrives wrapped in InvocationTargetException.
        return Class.forName("example." + job).getMethod("run", JSONObject.class).invoke(null, jobArgs);
    }

    /** The records of these entities now in the store, as maps (what a job saved). */
    public static Map<String, Object> saved(String... entities) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String entity : entities) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject obj : MemStore.all(entity)) {
                rows.add(toMap(obj, 0));
            }
            out.put(entity, rows);
        }
        return out;
    }

    /** A data entity as a map: entries as lists, references as their id and number. */
    public static Object toMap(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            // Nested records are cut to their id and number (when they have one), so references do
            // not expand the whole graph.
            if (depth > 0) {
                map.put("id", obj.getPkValue());
                if (obj.containsProperty("number")) {
                    map.put("number", obj.get("number"));
                }
                return map;
            }
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                // Entry collections stay at depth 0, so their rows are shown in full; any other
                // value is passed at depth 1.
                map.put(e.getKey(), toMap(e.getValue(), e.getValue() instanceof DynamicObjectCollection ? 0 : 1));
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toMap(row, 0));
            }
            return rows;
        }
        return value;
    }

    /** The ids listed under key in args, in their order (none when the key is missing). */
    public static Set<Long> ids(JSONObject args, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        JSONArray array = args.getJSONArray(key);
        // Without the key the set is empty; a duplicate id keeps its first position.
        for (int i = 0; array != null && i < array.size(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static void createTables() throws Exception {
        // Every object in the database is dropped before the schema runs again, so each run sees
        // only its own seed's rows.
        DB.execute(new DBRoute("pdm"), "drop all objects");
        try (InputStream in = Start.class.getResourceAsStream("/pdm_schema.sql")) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The schema is split on every ";", so it must hold no ";" inside a literal or body.
            for (String sql : schema.split(";")) {
                if (!sql.trim().isEmpty()) {
                    DB.execute(new DBRoute("pdm"), sql);
                }
            }
        }
    }

    private static void insertRows(String table, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            Object[] params = new Object[row.size()];
            int n = 0;
            // Columns follow the row's key order and values are bound as parameters; each row is
            // its own insert, so rows may name different columns.
            for (Map.Entry<String, Object> e : row.entrySet()) {
                cols.append(n == 0 ? "" : ", ").append(e.getKey());
                marks.append(n == 0 ? "?" : ", ?");
                params[n++] = e.getValue();
            }
            DB.execute(new DBRoute("pdm"), "insert into " + table + " (" + cols + ") values (" + marks + ")", params);
        }
    }
}
