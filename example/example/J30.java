package example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoFilterFormulaBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoFilterHelper;

/**
 * J30 Change filter formulas of the change range filter args "filterId" ("pdm_ecorequirefilter", match rows
 * "matchentry"): what the filter form shows and checks (EcoFilterHelper.buildFromulaStr with and without fields,
 * validFormula, getFieldName of each source field on args "srcEntity"), then
 * EcoFilterFormulaBusiness.chkIsMatch of the change BOM row args "ecoBomId"/"ecoBomEntryId" against each record
 * of args "targetEntity" (read with the filter's target fields).
 */
public class J30 {

    public static Object run(JSONObject args) throws Exception {
        DynamicObject filter = BusinessDataServiceHelper.loadSingle(args.getLong("filterId"), "pdm_ecorequirefilter");
        EcoFilterFormulaBusiness business = EcoFilterFormulaBusiness.getInstance();
        Map<String, Object> out = new LinkedHashMap<>();
        // Built without fields; this is the text validFormula checks.
        String syntax = EcoFilterHelper.buildFromulaStr(filter, false);
        out.put("syntax", syntax);
        out.put("syntaxValid", EcoFilterHelper.validFormula(syntax));
        out.put("formula", EcoFilterHelper.buildFromulaStr(filter, true));
        Map<String, Object> captions = new LinkedHashMap<>();
        // Flag true gives the field names the captions are looked up for; flag false gives the
        // fields read from the target entity.
        for (String field : business.getMatchEntryField(filter, true)) {
            // The field is prefixed with "entry." because it is looked up on the source entity's
            // "entry" rows.
            captions.put(field, EcoFilterHelper.getFieldName(args.getString("srcEntity"), "entry." + field));
        }
        out.put("fieldNames", captions);

        // Stays null when no row has the given id, and chkIsMatch then gets null.
        DynamicObject ecoBomEntry = null;
        DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(args.getLong("ecoBomId"), "pdm_ecobom");
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            // getLongValue gives 0 when "ecoBomEntryId" is absent. When ids repeat, the last
            // matching row wins.
            if (row.getLong("id") == args.getLongValue("ecoBomEntryId")) {
                ecoBomEntry = row;
            }
        }
        String targetEntity = args.getString("targetEntity");
        // "id" and "billno" are always read, and billno labels each match line.
        StringBuilder fields = new StringBuilder("id,billno");
        for (String field : business.getMatchEntryField(filter, false)) {
            fields.append(',').append(field);
        }
        List<Object> matches = new ArrayList<>();
        // An empty filter array reads every record of the target entity.
        for (DynamicObject target : QueryServiceHelper.query(targetEntity, fields.toString(), new QFilter[0])) {
            // The row's values are copied into a map, the form chkIsMatch takes its stock data in.
            Map<String, Object> stockData = new HashMap<>(target.getValues());
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("billno", target.get("billno"));
            line.put("match", business.chkIsMatch(ecoBomEntry, stockData, filter));
            matches.add(line);
        }
        out.put("matches", matches);
        return out;
    }
}
