package example;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * J16 BOM version filter, as the forward search picks the BOMs of one parent (reads
 * bd_bomversion_new): with version rule B the latest version in effect (getTheLastVerOfMaterial,
 * isVerEnable) keeps its rows (versionFilter); with a chosen version, that version if in effect;
 * also the entry versions' effect (isVerEnable over rows), the versions in effect
 * (getIsEnableVersionIdSet) and each material's versions newest first (getNewBomVersionIdList).
 * args: {"searchdate", "bomversions": [chosen versions], "versions": [ids], "rows": [{"entryid", "bomVer",
 * "pversion" (optional), "entryversion"}]}
 */
public class J16 {

    public static Object run(JSONObject args) {
        Date searchDate = PlatformUtils.getDateValue(args, "searchdate");
        List<Map<String, Object>> rows = J15.rows(args.getJSONArray("rows"));
        Map<String, Object> out = new LinkedHashMap<>();
        // The raw latest version goes into the output before the in-effect check, so "lastversion"
        // can differ from the id used for filtering.
        long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows, searchDate, "");
        out.put("lastversion", verId);
        // A version of 0 is passed on unchanged. A nonzero version not in effect at the search
        // date becomes -1. Chosen versions below get the same mapping, so their results compare
        // with "latest".
        if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
            verId = -1L;
        }
        out.put("latest", J15.ids(BOMVersionFilterBusiness.versionFilter(rows, verId, searchDate, "")));
        // Each chosen version gets its own key. A value listed twice writes the same key again,
        // and a non-number fails the cast below.
        for (Object chosen : args.getJSONArray("bomversions")) {
            long bomVerId = ((Number) chosen).longValue();
            if (bomVerId != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, "")) {
                bomVerId = -1L;
            }
            out.put("chosen " + chosen, J15.ids(BOMVersionFilterBusiness.versionFilter(rows, bomVerId, searchDate, "")));
        }
        out.put("entryversions", textKeys(BOMVersionFilterBusiness.isVerEnable(rows, searchDate, "")));
        // The HashSet drops duplicate ids. The TreeSet below only sorts the enabled ids for stable
        // output.
        Set<Long> versions = new HashSet<>(args.getJSONArray("versions").toJavaList(Long.class));
        Set<Long> enabled = BOMVersionFilterBusiness.getIsEnableVersionIdSet(versions, searchDate);
        out.put("enabled", new TreeSet<>(enabled));
        // Same rows as above, asked again with only the enabled versions.
        out.put("lastversion_enabled", BOMVersionFilterBusiness.getTheLastVerOfMaterial(rows, searchDate, "", enabled));
        out.put("newest", textKeys(BOMVersionFilterBusiness.getNewBomVersionIdList(versions, searchDate)));
        return out;
    }

    /** The map ordered by key, keys as text (so that it prints as plain JSON). */
    private static Map<String, Object> textKeys(Map<Long, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        // TreeMap sorts the Long keys by number before they become text, so 9 comes before 10.
        new TreeMap<>(map).forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }
}
