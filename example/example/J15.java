package example;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * J15 expansion-config rules, as the BOM searches use them: the config (mpdm_bomexpandconfig) is read
 * by id, by number and through a configuration scheme (pdm_proconfigscheme); the BOM rows of args
 * then go through the priority/type filters, replaceNoFilter, wbsFilter, replaceGroupFilter (reads
 * pdm_mftbom entries) and backFilterByExpandConfig (reads bd_bomversion_new), once with the config
 * and once with the scheme's config.
 * args: {"configid", "number", "planid", "searchdate", "material", "replaceno", "wbs", "rows": [{"entryid", "id",
 * "type", "materialId", "auxproperty", "pconfigCode", "replaceno", "wbs", "version", "entryreplacegroup", "entryisreplace"}]}
 * Result: the config read, each material's purpose, and the entryids each filter keeps.
 */
public class J15 {

    public static Object run(JSONObject args) {
        Date searchDate = PlatformUtils.getDateValue(args, "searchdate");
        long material = args.getLongValue("material");
        long replaceNo = args.getLongValue("replaceno");
        long wbs = args.getLongValue("wbs");
        List<Map<String, Object>> rows = rows(args.getJSONArray("rows"));
        Map<String, TreeMap<Integer, Object>> config = BOMExpandConfigBusiness.getBomExpandConfig(args.getLongValue("configid"));
        // The same rules read through the configuration scheme, for comparison with the config
        // read by id.
        Map<String, TreeMap<Integer, Object>> byPlan = BOMExpandConfigBusiness.getBomExpandConfigByConfigPlan(args.getLongValue("planid"));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("config", json(config));
        // Compared as sorted maps, so only the contents count. True when the config read by number
        // equals the config read by id.
        out.put("bynumber", new TreeMap<>(BOMExpandConfigBusiness.getBomExpandConfigByNum(args.getString("number"))).equals(new TreeMap<>(config)));
        out.put("byplan", json(byPlan));
        Map<String, String> purposes = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            // Keyed by the text of the material id. The cast relies on rows() having turned whole
            // numbers into Long.
            purposes.put(String.valueOf(row.get("materialId")), BOMExpandConfigBusiness.getPurPose((Long) row.get("materialId"), 0L, new java.util.HashMap<>()));
        }
        out.put("purposes", purposes);
        out.put("typesA", new TreeSet<>(BOMExpandConfigBusiness.getBomTypeOfPurpose(config, "A")));
        out.put("types", new TreeSet<>(BOMExpandConfigBusiness.getBomType(config)));
        // Uses the purpose of the args material. It is null when that material is in no row.
        out.put("priority", ids(BOMExpandConfigBusiness.priorityFilter(rows, material, 0L, 0L, 0L, config, purposes.get(String.valueOf(material)), "")));
        out.put("firstlevelB", ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByType(rows, config, "B", "")));
        out.put("replaceno", ids(BOMExpandConfigBusiness.replaceNoFilter(rows, config, replaceNo)));
        // A replace number one above the chosen one shows what the filter keeps when the number
        // given matches no row.
        out.put("replaceno_unmatched", ids(BOMExpandConfigBusiness.replaceNoFilter(rows, config, replaceNo + 1)));
        out.put("wbs", ids(BOMExpandConfigBusiness.wbsFilter(rows, config, wbs)));
        out.put("replacegroup", ids(BOMExpandConfigBusiness.replaceGroupFilter(rows, searchDate, "")));
        out.put("back", ids(MMCUtils.parseToList(
            BOMExpandConfigBusiness.backFilterByExpandConfig(dataSet(rows), searchDate, replaceNo, wbs, config))));
        out.put("back_byplan", ids(MMCUtils.parseToList(
            BOMExpandConfigBusiness.backFilterByExpandConfig(dataSet(rows), searchDate, 0L, 0L, byPlan))));
        return out;
    }

    /** The rows as the searches hold them: whole numbers as Long. */
    static List<Map<String, Object>> rows(JSONArray array) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : array.getJSONObject(i).entrySet()) {
                Object v = e.getValue();
                // JSON small integers parse as Integer. They become Long as the searches hold ids.
                // Other values are kept as they are.
                row.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
            rows.add(row);
        }
        return rows;
    }

    private static DataSet dataSet(List<Map<String, Object>> rows) {
        List<Field> fields = new ArrayList<>();
        // Column types come from the first row only: Long, Boolean, and text for anything else,
        // including null and decimals. An empty row list throws here.
        for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
            Object v = e.getValue();
            fields.add(new Field(e.getKey(), v instanceof Long ? DataType.LongType
                : v instanceof Boolean ? DataType.BooleanType : DataType.StringType));
        }
        return MMCUtils.parseToDataSet(J15.class, rows, new RowMeta(fields.toArray(new Field[0])));
    }

    /** The config map with text keys throughout, so that it prints as plain JSON. */
    private static Object json(Map<String, TreeMap<Integer, Object>> config) {
        // The TreeMaps have Integer keys. This writes them as text so the config prints as plain
        // JSON objects.
        return JSON.parse(JSON.toJSONString(new TreeMap<>(config), SerializerFeature.WriteNonStringKeyAsString));
    }

    /** The entryid of each row. */
    static List<Object> ids(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // A row without an entryid gives null in the list.
            ids.add(row.get("entryid"));
        }
        return ids;
    }
}
