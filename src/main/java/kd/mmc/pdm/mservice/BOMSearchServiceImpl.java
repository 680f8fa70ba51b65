package kd.mmc.pdm.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * The module's BOM search service, called as DispatchServiceHelper.invokeBizService("mmc", "pdm",
 * "BOMSearchService", method, filterArrayJson). Each filter expands one manufacturing BOM through
 * BomForwardSearchBusiness; the expanded rows (JSON array text) are left in the distributed cache
 * "mmc-fmm-bomsearch" under the key the caller builds from the same filter, and the reply is a JSON
 * array with one {"success": "true"|"false", "msg": ...} per filter.
 */
public class BOMSearchServiceImpl {

    private static final Log log = LogFactory.getLog(BOMSearchServiceImpl.class);

    private static final String CACHE_REGION = "mmc-fmm-bomsearch";

    /**
     * All-level forward search of manufacturing BOMs. Filter: {id, num, time, type, routeId}; cache key
     * "id-num-time-type-routeId", time as yyyy-MM-dd (or epoch millis when BOMs expand by time).
     */
    public String allLevelForwardSearch(String filterArrayJson) {
        return expandEach(filterArrayJson, filter -> {
            Long bomId = filter.getLong("id");
            BigDecimal num = num(filter);
            Date time = date(filter, "time");
            String type = filter.getString("type");
            // The key must equal the caller's text. null fields show as "null", and num keeps its
            // own scale, so 1 and 1.00 give different keys.
            String key = bomId + "-" + num + "-" + timeKey(time) + "-" + type + "-" + filter.getLong("routeId");
            return expandToCache(key, bomId, num, time, type, 0L, true);
        });
    }

    /**
     * Expansion of one BOM for an order: filter {bomId, materialid, searchDate, configcode, expandConfig,
     * org, num, showtype, purexpand, model}; cache key CreateStockByBomUtils.getMulBomFilterStr(filter).
     */
    public String bomExpandForMulType(String filterArrayJson) {
        // The key comes from the same helper the caller uses, so both build one text from one
        // filter.
        return expandEach(filterArrayJson, filter -> expandToCache(CreateStockByBomUtils.getMulBomFilterStr(filter),
                filter.getLong("bomId"), num(filter), date(filter, "searchDate"), filter.getString("showtype"),
                filter.getLong("expandConfig"), filter.getBooleanValue("purexpand")));
    }

    /** The reply of each filter of the JSON array, as a JSON array. */
    private static String expandEach(String filterArrayJson, Function<JSONObject, JSONObject> expand) {
        JSONArray filters = JSON.parseArray(filterArrayJson);
        JSONArray reply = new JSONArray();
        // Reply entries follow the filter order one for one, so the caller matches them by index.
        for (int i = 0; i < filters.size(); i++) {
            reply.add(expand.apply(filters.getJSONObject(i)));
        }
        return reply.toJSONString();
    }

    /** The filter's "num", 1 when missing. */
    private static BigDecimal num(JSONObject filter) {
        BigDecimal num = filter.getBigDecimal("num");
        // A missing quantity expands one unit of the product.
        return num == null ? BigDecimal.ONE : num;
    }

    /** The filter's date under the key, now when missing. */
    private static Date date(JSONObject filter, String key) {
        Date date = filter.getDate(key);
        // A missing date means now, so the key carries the current day (or the current millis when
        // BOMs expand by time).
        return date == null ? new Date() : date;
    }

    private JSONObject expandToCache(String key, Long bomId, BigDecimal num, Date time, String type,
            Long expandConfigId, boolean purExpand) {
        JSONObject result = new JSONObject();
        try {
            List<Map<String, Object>> rows = search(bomId, num, time, type, expandConfigId, purExpand);
            // Usages are turned into product usage before caching, so the cached rows already hold
            // per-product fractions.
            toProductUsage(rows);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache(CACHE_REGION);
            // Dates are written as formatted text. Repeated objects are written out in full
            // instead of as fastjson "$ref" references.
            cache.put(key, JSON.toJSONString(rows, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect));
            result.put("success", "true");
            result.put("key", key);
            result.put("size", rows.size());
        } catch (RuntimeException e) {
            log.error(e);
            result.put("success", "false");
            result.put("msg", PlatformUtils.getSimpleExceptionString(e));
        }
        return result;
    }

    /** The rows of the BOM and, below it, of its components' BOMs valid at the given time. */
    private List<Map<String, Object>> search(Long bomId, BigDecimal num, Date time, String type,
            Long expandConfigId, boolean purExpand) {
        // A row is valid when entryvaliddate <= time <= entryinvaliddate, both ends inclusive.
        QFilter effect = new QFilter("entry.entryvaliddate", "<=", time);
        QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", time);
        QFilter[] allDataFilter = {effect, invalid};
        // Only the global filter names the BOM id. The all-data filter applies to every BOM found
        // below it.
        QFilter[] globalDataFilter = {effect, invalid, new QFilter("id", "=", bomId)};
        // without an expand config every BOM found is expanded (no type, version or replace priorities)
        BomForwardSearchBusiness business = PlatformUtils.isNullLong(expandConfigId)
                ? new BomForwardSearchBusiness("false", num, false)
                : new BomForwardSearchBusiness("false", num, false,
                        BusinessDataServiceHelper.loadSingleFromCache(expandConfigId, "mpdm_bomexpandconfig"), purExpand,
                        "A");
        // An empty or missing type shows as "A".
        String showType = type == null || type.isEmpty() ? "A" : type;
        return business.getBomLevelSearch(allDataFilter, globalDataFilter, showType, true, time, null, "", "", 0L,
                0L);
    }

    /**
     * Turns each row's usage into the usage per one unit of the expanded BOM's product: a row below
     * jump-level entries (longnumber "5003-5201") gets its own fraction times the fractions of the
     * entries on its path, numerators and denominators multiplied apart.
     */
    private static void toProductUsage(List<Map<String, Object>> rows) {
        // Keyed by entry id, since the parts of longnumber are the entry ids on the row's path.
        Map<String, BigDecimal[]> own = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // Fractions are read before any row changes, so each parent below counts with its own
            // fraction, not with one already multiplied.
            own.put(String.valueOf(row.get("entry_Id")), new BigDecimal[] {decimal(row.get("entryqtynumerator")),
                decimal(row.get("entryqtydenominator"))});
        }
        for (Map<String, Object> row : rows) {
            String[] path = String.valueOf(row.get("longnumber")).split("-");
            BigDecimal[] usage = own.get(String.valueOf(row.get("entry_Id")));
            // A top-level row (one path part) keeps its own usage.
            if (path.length < 2 || usage == null) {
                continue;
            }
            BigDecimal fz = usage[0];
            BigDecimal fm = usage[1];
            // The last part is the row itself. Example path 5003-5201: row 5201 at 2/1 with parent
            // 5003 at 3/4 gives 6/4. A parent not among the rows is passed over.
            for (int i = 0; i < path.length - 1; i++) {
                BigDecimal[] parent = own.get(path[i]);
                if (parent != null) {
                    fz = fz.multiply(parent[0]);
                    fm = fm.multiply(parent[1]);
                }
            }
            row.put("entryqtynumerator", fz);
            row.put("entryqtydenominator", fm);
        }
    }

    private static BigDecimal decimal(Object value) {
        // A missing value counts as 0. Text that is not a number throws NumberFormatException,
        // which expandToCache reports as a failed filter.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static String timeKey(Date time) {
        // This must follow the same mode as the caller's key, or the caller looks under another
        // key.
        return MmcCommonHelper.IsBomExpandTime() ? String.valueOf(time.getTime())
                : new SimpleDateFormat("yyyy-MM-dd").format(time);
    }
}
