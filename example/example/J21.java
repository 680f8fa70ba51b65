/*
 * Drives the batch BOM edit logic over one loaded edit bill. Each entry row becomes the current
 * row of a form model and view that wrap the bill, and its component and option-class change
 * handlers run. The tab pages of one chosen row are then shown. The model, view and bill state are
 * captured next, and finally every row is applied to a loaded BOM, with success and error text
 * collected per row.
 */
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;

/**
 * J21 Batch BOM edit, as the batch edit form uses BatchBomEditBusiness: for each row of the edit bill
 * ("pdm_bombatchedit", entry "entry") the change event of its component (setEntryMaterialInfoByMaterial) or
 * option class (setDefaultValueByFeatureType); then the tab pages of one row (showTabPage, showTabPageWS);
 * then each row applied to the BOM by its change type (E: handleDelEntry, else handleFeatureTypeEntry).
 * args: {"editId": 900, "bomId": 500, "tab": "tabpage_matchctlentry", "tabRow": 0, "modifyField": []}
 */
public class J21 {

    public static Object run(JSONObject args) {
        DynamicObject edit = BusinessDataServiceHelper.loadSingle(args.getLong("editId"), "pdm_bombatchedit");
        DynamicObject org = edit.getDynamicObject("org");
        long orgId = org.getLong("id");
        FormModel dm = new FormModel(edit, "entry");
        FormView fv = new FormView(dm);
        BatchBomEditBusiness business = new BatchBomEditBusiness();
        DynamicObjectCollection rows = edit.getDynamicObjectCollection("entry");
        for (int i = 0; i < rows.size(); i++) {
            // The current row is set first, so the model's current row matches the index passed in
            // each ChangeData.
            dm.setCurrentRow(i);
            DynamicObject row = rows.get(i);
            // Handlers fire only for fields that hold a value; a row with both a component and an
            // option class runs both, component first.
            if (row.getDynamicObject("entrymaterialid") != null) {
                business.setEntryMaterialInfoByMaterial(fv, dm, orgId, new ChangeData(i, row.getDynamicObject("entrymaterialid")),
                        "entrymaterialid", "entrymaterial");
            }
            if (row.getDynamicObject("featuretype") != null) {
                business.setDefaultValueByFeatureType(dm, new ChangeData(i, row.getDynamicObject("featuretype")), i);
            }
        }
        // getIntValue gives 0 for a missing key, so the first row is used when tabRow is absent.
        int tabRow = args.getIntValue("tabRow");
        dm.setCurrentRow(tabRow);
        BatchBomEditBusiness.showTabPage(fv, dm, tabRow, args.getString("tab"));
        BatchBomEditBusiness.showTabPageWS(fv, dm, tabRow);

        // This snapshot is taken before any row is applied to the BOM, so it shows the edit bill
        // as the change handlers left it.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("modelInInit", dm.isInit());
        out.put("changes", dm.getChanges());
        out.put("view", fv.state());
        out.put("form", Start.toMap(edit, 0));

        DynamicObject bom = BusinessDataServiceHelper.loadSingle(args.getLong("bomId"), "pdm_mftbom");
        // Without modifyField, the handlers get an empty mutable list instead of null.
        List<String> modifyField = args.containsKey("modifyField")
                ? args.getJSONArray("modifyField").toJavaList(String.class) : new ArrayList<>();
        List<Object> applied = new ArrayList<>();
        for (DynamicObject row : rows) {
            String opType = row.getString("changetype");
            // Each row gets a fresh buffer, so every result carries only its own row's errors.
            StringBuilder errors = new StringBuilder();
            // Only change type E takes the delete path; every other type, null included, goes to
            // the feature-type handler.
            boolean done = "E".equals(opType)
                    ? business.handleDelEntry(bom, row, errors, modifyField, opType, org)
                    : business.handleFeatureTypeEntry(orgId, bom, row, errors, modifyField, opType, org);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("seq", row.get("seq"));
            result.put("changetype", opType);
            result.put("done", done);
            result.put("errors", errors.toString());
            applied.add(result);
        }
        out.put("applied", applied);
        out.put("bom", Start.toMap(bom, 0));
        return out;
    }
}
