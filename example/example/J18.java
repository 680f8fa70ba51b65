package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.mftbom.bomsearch.BOMCompareFieldSetBusiness;

/**
 * J18 BOM compare column set, as the BOM compare report sets its columns: the columns the user adds
 * and removes are kept (addField, delField), then each side of the compare ("" left, "1" right)
 * takes its default columns (getDefaultField) and its final columns (getSelectField).
 * args: {"add": [fields], "del": [fields], "nos": ["", "1"], "showtype": "A"}
 * Result: per side, the default and the selected columns ("field as alias").
 */
public class J18 {

    public static Object run(JSONObject args) {
        // These keep the added and removed columns in static state. Both run before the per-side
        // reads below, which depend on what they kept. The copies give them mutable lists.
        BOMCompareFieldSetBusiness.addField(new ArrayList<>(args.getJSONArray("add").toJavaList(String.class)));
        BOMCompareFieldSetBusiness.delField(new ArrayList<>(args.getJSONArray("del").toJavaList(String.class)));
        Map<String, Object> out = new LinkedHashMap<>();
        // "" is the left side and "1" the right. A repeated value overwrites its "no=" key.
        for (String no : args.getJSONArray("nos").toJavaList(String.class)) {
            Map<String, Object> side = new LinkedHashMap<>();
            // Both sides use the one showtype.
            side.put("default", new ArrayList<>(BOMCompareFieldSetBusiness.getDefaultField(no, args.getString("showtype"))));
            side.put("select", new ArrayList<>(BOMCompareFieldSetBusiness.getSelectField(no, args.getString("showtype"))));
            out.put("no=" + no, side);
        }
        return out;
    }
}
