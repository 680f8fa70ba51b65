// Stand-in for the master-data app's BOM-to-component-list helper (reads BOM expansion rows); the real app is not here.
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;

public class CreateStockByBomUtils {

    /**
     * One row of a manufacturing-BOM expansion (the forward search's row fields: entry_Id,
     * entrymaterialId, materialInfo = parent production info, entryqtynumerator/denominator,
     * entryqtytype, entryisjumplevel, workcenter, workstation, entryConfigCode).
     */
    public static BomBaseData getBomBaseData(JSONObject row) {
        BomBaseData bbd = new BomBaseData();
        Long entryId = toLong(first(row, "entry_Id", "bomentryid", "entryid"));
        if (entryId == 0L && row.get("entryId") != null) {
            // entryId is written as concat('-', entry.id), e.g. "-101"
            entryId = Math.abs(toLong(row.get("entryId")));
        }
        bbd.setBomEntryId(entryId);
        bbd.setMaterilID(toLong(first(row, "entrymaterialId", "entrymaterialid", "entrymaterial_id")));
        bbd.setPMaterial(toLong(first(row, "materialInfo", "pmaterialmftinfo", "pmaterialmftifoid")));
        fillQty(bbd, row);
        bbd.setConfigedCodeId(toLong(first(row, "entryConfigCode", "entryconfiguredcode", "configcode")));
        return bbd;
    }

    /**
     * Cache key of one multi-type BOM expansion request (the parameters that ExpandBomByMulType
     * sends to the BOM search service); the service keeps its result under the same key.
     */
    public static String getMulBomFilterStr(JSONObject params) {
        Date searchDate = params.getDate("searchDate");
        String time = "";
        if (searchDate != null) {
            time = MmcCommonHelper.IsBomExpandTime() ? String.valueOf(searchDate.getTime())
                    : new SimpleDateFormat("yyyy-MM-dd").format(searchDate);
        }
        StringBuilder sb = new StringBuilder("mulbom");
        String[] keys = {"bomId", "materialid", "configcode", "expandConfig", "org", "num", "showtype", "purexpand", "model"};
        for (String key : keys) {
            sb.append('-').append(params.get(key));
        }
        return sb.append('-').append(time).toString();
    }

    static void fillQty(BomBaseData bbd, JSONObject row) {
        bbd.setQtynumerator(toDecimal(first(row, "entryqtynumerator", "qtynumerator"), BigDecimal.ZERO));
        BigDecimal fm = toDecimal(first(row, "entryqtydenominator", "qtydenominator"), BigDecimal.ONE);
        bbd.setQtydenominator(fm.signum() == 0 ? BigDecimal.ONE : fm);
        Object qtytype = first(row, "entryqtytype", "qtytype");
        bbd.setQtytype(qtytype == null ? null : String.valueOf(qtytype));
        Object jump = first(row, "entryisjumplevel", "isjumplevel");
        bbd.setIsJump(jump != null && ("true".equalsIgnoreCase(jump.toString()) || "1".equals(jump.toString())));
        bbd.setWorkCenterId(toLong(row.get("workcenter")));
        bbd.setWorkStationId(toLong(row.get("workstation")));
    }

    static Object first(JSONObject row, String... keys) {
        for (String key : keys) {
            Object value = row.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Id of a value: a number, numeric text, a reference object or a map holding "id". */
    static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Map) {
            return toLong(((Map<?, ?>) value).get("id"));
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static BigDecimal toDecimal(Object value, BigDecimal def) {
        if (value == null) {
            return def;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
