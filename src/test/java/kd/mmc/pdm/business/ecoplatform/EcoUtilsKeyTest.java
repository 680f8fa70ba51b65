package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;

/** J28: group / reference keys of change BOMs and the change rows' dates (EcoUtils.updateEcoBomKey*, resetEcoBomEntryDate). */
class EcoUtilsKeyTest {

    /** Ids of the rows that hold the group key, then of those that hold the reference key. */
    @SuppressWarnings("unchecked")
    static String keys(Map<String, Object> out) {
        // Each row map must carry boolean groupkey and refkey. A missing value unboxes null and
        // throws NullPointerException.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) out.get("ecobomKeys");
        return rows.stream().filter(r -> (Boolean) r.get("groupkey")).map(r -> "" + r.get("entryid")).collect(Collectors.joining(","))
            + " / " + rows.stream().filter(r -> (Boolean) r.get("refkey")).map(r -> "" + r.get("entryid")).collect(Collectors.joining(","));
    }

    /** "id:mode:validFrom-validTo" of every t_fmm_ecobomentry row, dates as yyyy-MM-dd. */
    @SuppressWarnings("unchecked")
    static String dates(Map<String, Object> out) {
        // substring keeps the yyyy-MM-dd part of the stored date text. A value shorter than ten
        // chars throws.
        return ((List<Map<String, Object>>) out.get("t_fmm_ecobomentry")).stream()
            .map(r -> r.get("FENTRYID") + ":" + r.get("FENTRYMODE") + ":" + ((String) r.get("FVALIDDATE")).substring(0, 10) + "-"
                + ((String) r.get("FINVALIDDATE")).substring(0, 10))
            .collect(Collectors.joining(" "));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j28PicksTheLargestQuantityAndTakesTheBomDates() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J28", seed("j28_keys.json"));
        // group G1: 8302 (30) beats 8301 (10), 8303 and 8304 are not change-out rows; R9: 8311 (100 for 2/1 = 50) beats 8301 (10)
        assertEquals("8302 / 8311", keys(out));
        // E and B take the BOM row's dates, C the product row's valid date and the BOM row's end
        assertEquals("8301:E:2026-01-01-2999-12-31 8302:E:2026-01-01-2031-12-31 8303:C:2030-02-01-2031-12-31 "
            + "8304:B:2026-01-01-2031-12-31 8311:E:2026-01-01-2999-12-31", dates(out));
        Map<String, Object> saved = (Map<String, Object>) out.get("saved");
        // The run writes three change log records.
        assertEquals(3, ((List<Object>) saved.get("pdm_ecochangelog")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSmallestQuantityWinsAndDatesStayWithTheParameterOff() throws Exception {
        JSONObject seed = seed("j28_keys.json");
        // Key type "B" on both keys picks the smallest quantity, and the reset-date parameter is
        // turned off.
        seed.getJSONObject("entities").getJSONArray("pdm_ecotype").getJSONObject(0).fluentPut("groupkeytype", "B").put("refkeytype", "B");
        seed.getJSONObject("params").put("ECNSubmitAuditReSetDate", "false");
        Map<String, Object> out = (Map<String, Object>) Start.run("J28", seed);
        // 8301 holds both keys: its 10 is the smallest in G1 and in R9 (10 against 50).
        assertEquals("8301 / 8301", keys(out));
        // Unlike J28's own run, 8301 keeps 2025-01-01 and every end date stays 2999-12-31.
        assertEquals("8301:E:2025-01-01-2999-12-31 8302:E:2026-01-01-2999-12-31 8303:C:2030-02-01-2999-12-31 "
            + "8304:B:2026-01-01-2999-12-31 8311:E:2026-01-01-2999-12-31", dates(out));
    }
}
