package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemStore;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;

/**
 * J28 Change-BOM key upkeep: EcoUtils.updateEcoBomKeyByEcoBomId(ecoBomIds, {}, "updatebom") (group
 * key per group number and reference key per reference number, largest or smallest allocated
 * quantity as the change type says; the reference step calls updateEcoBomRefnoKey over every change
 * BOM sharing the number), then EcoUtils.resetEcoBomEntryDate(billIds) (SQL update of
 * t_fmm_ecobomentry dates from the BOM entries). args: {"ecoBomIds": [830], "billIds": [940]}
 */
public class J28 {

    public static Object run(JSONObject args) {
        // The keys are set first. The entry dates are reset after, and both are read back below.
        EcoUtils.updateEcoBomKeyByEcoBomId(Start.ids(args, "ecoBomIds"), new HashMap<>(), "updatebom");
        EcoUtils.resetEcoBomEntryDate(Start.ids(args, "billIds"));
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        // Lists every change BOM in the store, not only the ids given.
        for (DynamicObject ecoBom : MemStore.all("pdm_ecobom")) {
            for (DynamicObject entry : ecoBom.getDynamicObjectCollection("entry")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("entryid", entry.getPkValue());
                row.put("entrygroupno", entry.get("entrygroupno"));
                row.put("groupkey", entry.getBoolean("groupkey"));
                row.put("entryrefno", entry.get("entryrefno"));
                row.put("refkey", entry.getBoolean("refkey"));
                keys.add(row);
            }
        }
        out.put("ecobomKeys", keys);
        // Ordered by entry id so the output is stable.
        out.put("t_fmm_ecobomentry", rows("select fentryid, fentrymode, fvaliddate, finvaliddate from t_fmm_ecobomentry order by fentryid"));
        out.put("saved", Start.saved("pdm_ecochangelog"));
        return out;
    }

    private static List<Object> rows(String sql) {
        List<Object> out = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet("J28", new DBRoute("scm"), sql)) {
            for (Row row : ds) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < ds.getRowMeta().getFields().length; i++) {
                    Object v = row.get(i);
                    // Values print as text, and null stays null.
                    map.put(ds.getRowMeta().getFields()[i].getName(), v == null ? null : v.toString());
                }
                out.add(map);
            }
        }
        return out;
    }
}
