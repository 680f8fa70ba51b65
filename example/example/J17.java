package example;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMReportFromProConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BomForwardSearchBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.batch.BomBatchSearchImpl;

/**
 * J17 report rows from a product configuration expansion, as the batch forward search does it for a
 * configured code without a manufacturing BOM: the report columns are those of the forward search
 * (BomBatchSearchImpl.getRowMeta over a BomForwardSearchBusiness), then
 * new BOMReportFromProConfigBusiness(no).parseToDataSetFromJson(rowMeta, json, configCode,
 * throwNotBomError) turns the expansion JSON ({status, data: {configCode: {status, errorMsg,
 * treeentryentity: [...]}}}) into rows; getFirstDataSet gives the rows right under the root.
 * args: {"no": "", "configcode": 700, "throwNotBomError": false, "json": {...}, "fields": [...]}
 * Result: rows, and firstlevel rows.
 */
public class J17 {

    public static Object run(JSONObject args) {
        // The columns come from a forward search built with fixed arguments, so the parsed rows
        // share the forward search's columns.
        RowMeta rowMeta = BomBatchSearchImpl.getInstance().getRowMeta(
            new BomForwardSearchBusiness("false", BigDecimal.ONE, false, null, true, "C", 30, true));
        BOMReportFromProConfigBusiness business = new BOMReportFromProConfigBusiness(args.getString("no"));
        // Through fastjson, a missing "configcode" reads as 0 and a missing "throwNotBomError" as
        // false.
        DataSet rows = business.parseToDataSetFromJson(rowMeta, args.getJSONObject("json"),
            args.getLongValue("configcode"), args.getBooleanValue("throwNotBomError"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("rows", J12.rows(rows, args.getJSONArray("fields")));
        // Read from the same instance after the parse, not from a new one.
        out.put("firstlevel", J12.rows(business.getFirstDataSet(), args.getJSONArray("fields")));
        return out;
    }
}
