package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * J12 forward BOM search, as the forward search report calls it: the filters are built from the
 * chosen material (type of the expansion config's purpose, audited, enabled, effective at the
 * search date, usable by the org), then for each show type a new
 * BomForwardSearchBusiness(isLeaf "false", demand, false, expandConfig, purchaseExpand, purpose,
 * levelCount, jumpLevelExpand).getDataSet(allDataFilter, globalDataFilter, showType, isshowlast,
 * searchDate, replaceNo, "", verConfig, bomVersionId, wbsId, true) gives the rows.
 * With "workcenters" ({center: [station, ...]}) the report's workstation-split constructor
 * BomForwardSearchBusiness("false", demand, centers, true, stations) is used instead.
 * args: {"materialid", "demandcount", "searchdate", "bomexpandconfigid", "showtypes": ["A", ...],
 * "isshowlast", "levelcount", "insteadnumid", "bomversionid", "workcenters", "fields": [...]}
 * Result: show type -> rows (only the "fields" columns when given).
 */
public class J12 {

    public static Object run(JSONObject args) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        JSONArray showTypes = args.getJSONArray("showtypes");
        for (int i = 0; i < showTypes.size(); i++) {
            String showType = showTypes.getString(i);
            // Every show type runs a new search with its own filters and business object.
            out.put(showType, rows(search(args, showType), args.getJSONArray("fields")));
        }
        return out;
    }

    /** One forward search with the given show type. */
    public static DataSet search(JSONObject args, String showType) throws Exception {
        long materialId = args.getLongValue("materialid");
        long bomVersionId = args.getLongValue("bomversionid");
        long wbsId = args.getLongValue("wbsid");
        // The demand defaults to 1 and the level count defaults to 30 when the args leave them
        // out.
        BigDecimal demand = args.containsKey("demandcount") ? args.getBigDecimal("demandcount") : BigDecimal.ONE;
        Date searchDate = PlatformUtils.getDateValue(args, "searchdate");
        int levelCount = args.containsKey("levelcount") ? args.getIntValue("levelcount") : 30;
        // A new object that holds only the id. Nothing of the stored config is loaded into it.
        DynamicObject expandConfig = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        expandConfig.set("id", args.getLongValue("bomexpandconfigid"));
        Map<String, java.util.TreeMap<Integer, Object>> expandMap =
            BOMExpandConfigBusiness.getBomExpandConfig(expandConfig.getLong("id"));
        String purpose = BOMExpandConfigBusiness.getPurPose(materialId, 0L, null);
        DynamicObject insteadObj = replaceNo(args);

        QFilter[] allDataFilter = allDataFilter(searchDate);
        // The global filter is the shared filters plus the BOM types of the material's purpose
        // plus the material itself.
        QFilter[] globalDataFilter = ArrayUtils.add(allDataFilter,
            new QFilter("type", "in", BOMExpandConfigBusiness.getBomTypeOfPurpose(expandMap, purpose)));
        globalDataFilter = ArrayUtils.add(globalDataFilter, new QFilter("materialid", "=", materialId));
        // A version id of 0, or none given, adds no version filter.
        if (bomVersionId != 0L) {
            globalDataFilter = ArrayUtils.add(globalDataFilter, new QFilter("version", "=", bomVersionId));
        }

        BomForwardSearchBusiness business;
        JSONObject centers = args.getJSONObject("workcenters");
        // With work centers given, the expansion config, purpose, level count and expand flags are
        // not used.
        if (centers != null) {
            Set<Long> centerSet = new HashSet<>();
            Map<Long, Set<Long>> stationMap = new HashMap<>();
            for (String center : centers.keySet()) {
                // JSON keys are text, so each center is parsed as a Long. A non-numeric key throws
                // NumberFormatException.
                centerSet.add(Long.valueOf(center));
                stationMap.put(Long.valueOf(center), new HashSet<>(centers.getJSONArray(center).toJavaList(Long.class)));
            }
            business = new BomForwardSearchBusiness("false", demand, centerSet, true, stationMap);
        } else {
            // The purchase and jump-level expansion flags are true unless the args give false.
            business = new BomForwardSearchBusiness("false", demand, false, expandConfig,
                !args.containsKey("purchaseexpand") || args.getBooleanValue("purchaseexpand"), purpose, levelCount,
                !args.containsKey("jumplevelexpand") || args.getBooleanValue("jumplevelexpand"));
        }
        return business.getDataSet(allDataFilter, globalDataFilter, showType, args.getBooleanValue("isshowlast"),
            searchDate, insteadObj, "", BOMExpandConfigBusiness.getExpandVerConfig(expandMap), bomVersionId, wbsId, true);
    }

    /** The report's filters of the BOMs searched: audited, enabled, in effect at the date, usable by the org. */
    static QFilter[] allDataFilter(Date searchDate) {
        // The same filters are used by J13 and passed to the search as its all-data filter.
        return new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
            new QFilter("entry.entryvaliddate", "<=", searchDate), new QFilter("entry.entryinvaliddate", ">=", searchDate),
            BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", RequestContext.get().getOrgId())};
    }

    /** The chosen replace number (args "insteadnumid"), null when none is chosen. */
    static DynamicObject replaceNo(JSONObject args) {
        // A missing id or an id of 0 means no replace number.
        return args.getLongValue("insteadnumid") == 0L ? null
            : BusinessDataServiceHelper.loadSingleFromCache(args.getLongValue("insteadnumid"), "mpdm_replaceno", "id");
    }

    /** The rows of a data set as maps (only the given fields it has, when there are any). */
    public static List<Map<String, Object>> rows(DataSet dataSet, JSONArray fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // With no "fields", every column of the data set is used. Named fields the set lacks are
        // skipped below.
        String[] names = fields == null ? dataSet.getRowMeta().getFieldNames() : fields.toJavaList(String.class).toArray(new String[0]);
        for (Row row : dataSet) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : names) {
                if (dataSet.getRowMeta().getFieldIndex(name, false) < 0) {
                    continue;
                }
                Object value = row.get(name);
                // Decimals print without their scale, so 2.5000 shows as "2.5" and 1E+1 as "10".
                map.put(name, value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(map);
        }
        // The data set is closed once it has been read. It cannot be read again after rows()
        // returns.
        dataSet.close();
        return rows;
    }
}
