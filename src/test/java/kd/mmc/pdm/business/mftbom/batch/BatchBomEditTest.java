package kd.mmc.pdm.business.mftbom.batch;

import static example.Start.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.FormModel;
import example.FormView;
import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J21: batch BOM edit (BatchBomEditBusiness) over a form model and view, and its changes to a BOM. */
class BatchBomEditTest {

    static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Entry ids of the BOM, "=group" when it has one. */
    static String entries(DynamicObject bom) {
        // A blank group still prints "=", as in "5003=", so only a null group leaves the id bare.
        return bom.getDynamicObjectCollection("entry").stream()
            .map(e -> e.getPkValue() + (e.getString("entryreplacegroup") == null ? "" : "=" + e.getString("entryreplacegroup")))
            .collect(Collectors.joining(" "));
    }

    @Test
    @SuppressWarnings("unchecked")
    void j21FillsTheRowsAndAppliesThemToTheBom() throws Exception {
        Map<String, Object> out = (Map<String, Object>) Start.run("J21", seed("j21_batchedit.json"));
        // The init block must have been ended on the model.
        assertEquals(false, out.get("modelInInit"));
        Map<String, Object> view = (Map<String, Object>) out.get("view");
        assertEquals(true, ((Map<String, Object>) view.get("mustInput")).get("entryauxproperty[3]"));
        List<Map<String, Object>> applied = (List<Map<String, Object>>) out.get("applied");
        // Rows 1 and 2 apply; rows 3 and 4 are rejected with the errors checked below.
        assertEquals("[true, true, false, false]", applied.stream().map(a -> a.get("done")).collect(Collectors.toList()).toString());
        // row 3 adds the BOM's co-product, row 4 deletes a component whose BOM row lacks its auxiliary property
        assertTrue(applied.get(2).get("errors").toString().contains("“CP”"));
        assertTrue(applied.get(3).get("errors").toString().contains("“C2”未录入辅助属性"));
        // C1 went with its substitute R1, the option class row went
        assertEquals("[5004]", ((List<Map<String, Object>>) ((Map<String, Object>) out.get("bom")).get("entry")).stream()
            .map(e -> e.get("id")).collect(Collectors.toList()).toString());
        // the option class row first: its default unit lands on the row, not on the form's header
        JSONObject seed = seed("j21_batchedit.json");
        com.alibaba.fastjson.JSONArray rows = seed.getJSONObject("entities").getJSONArray("pdm_bombatchedit").getJSONObject(0).getJSONArray("entry");
        // remove returns the row it removes, so this moves the second row to the front.
        rows.add(0, rows.remove(1));
        Map<String, Object> form = (Map<String, Object>) ((Map<String, Object>) Start.run("J21", seed)).get("form");
        // The unit lands on row 0 as unit 11, and the header has no entryunit key at all.
        assertEquals("{id=11, number=SET} false", ((List<Map<String, Object>>) form.get("entry")).get(0).get("entryunit") + " " + form.containsKey("entryunit"));
    }

    @Test
    void tabPagesEndTheModelTheyInitialise() throws Exception {
        Start.run("J21", seed("j21_batchedit.json"));
        for (String tab : Arrays.asList("tabpage_matchctlentry", "tabpage_chararule", "ws")) {
            // A fresh model for each tab, so one tab's state and changes do not carry into the
            // next.
            FormModel dm = new FormModel(load(900L, "pdm_bombatchedit"), "entry");
            FormView fv = new FormView(dm);
            if ("ws".equals(tab)) {
                BatchBomEditBusiness.showTabPageWS(fv, dm, 3);
            } else {
                BatchBomEditBusiness.showTabPage(fv, dm, 0, tab);
            }
            assertFalse(dm.isInit(), tab);
            if ("tabpage_chararule".equals(tab)) {
                // the change type copied after the init block fires the form's change event
                assertEquals("[changetype_rulctl[-1]=E]", dm.getChanges().toString());
            }
        }
        // a configured component (property 3) locks the option fields
        FormModel dm = new FormModel(load(900L, "pdm_bombatchedit"), "entry");
        FormView fv = new FormView(dm);
        dm.setValue("entrymaterialid", load(3L, "bd_material"), 0);
        BatchBomEditBusiness.showTabPage(fv, dm, 0, "tabpage_matchctlentry");
        // Both option fields are disabled.
        assertEquals("{opt_optctl=false, preferopt_optctl=false}", fv.state().get("enabled").toString());
    }

    @Test
    void tabPageWithoutARowSelectedSetsNothing() throws Exception {
        JSONObject seed = seed("j21_batchedit.json");
        // A tabRow of -1 means no row is selected.
        seed.getJSONObject("args").put("tabRow", -1);
        @SuppressWarnings("unchecked")
        Map<String, Object> out = (Map<String, Object>) Start.run("J21", seed);
        assertEquals(false, out.get("modelInInit"));
    }

    @Test
    void materialChangeSetsDefaultsExceptOnTheOriginalOfAReplacement() throws Exception {
        Start.run("J21", seed("j21_batchedit.json"));
        DynamicObject edit = load(900L, "pdm_bombatchedit");
        FormModel dm = new FormModel(edit, "entry");
        FormView fv = new FormView(dm);
        BatchBomEditBusiness business = new BatchBomEditBusiness();
        DynamicObject row = edit.getDynamicObjectCollection("entry").get(0);
        row.set("entryunit", load(11L, "bd_measureunits"));
        // A unit object put into entryversion only marks the field as non-null, to show whether it
        // gets cleared.
        row.set("entryversion", load(11L, "bd_measureunits"));
        // no org: nothing changes
        business.setEntryMaterialInfoByMaterial(fv, dm, 0L, new ChangeData(0, load(2L, "bd_material")), "entrymaterialid", "entrymaterial");
        // With org 0 the call returns early, so the marker stays.
        assertEquals(11L, row.getDynamicObject("entryversion").getLong("id"));
        // the original material of a replacement row keeps its unit but gets its production info
        row.set("changetype", "C");
        business.setEntryMaterialInfoByMaterial(fv, dm, 100L, new ChangeData(0, load(2L, "bd_material")), "entrymaterialid", "entrymaterial");
        // Unit 11 is kept, the version is cleared to null, and production info 21 is set.
        assertEquals("11 null 21", row.getDynamicObject("entryunit").getPkValue() + " " + row.get("entryversion") + " " + row.getDynamicObject("entrymaterial").getPkValue());
        row.set("changetype", "A");
        business.setEntryMaterialInfoByMaterial(fv, dm, 100L, new ChangeData(0, load(2L, "bd_material")), "entrymaterialid", "entrymaterial");
        // With change type A, the unit (10) and the material attribute (10020) come from the
        // material.
        assertEquals("10 10020", row.getDynamicObject("entryunit").getPkValue() + " " + row.get("entrymaterialattr"));
        // an option class sets its unit on the current row
        dm.setCurrentRow(1);
        // Option class 60 puts unit 11 on row 1.
        business.setDefaultValueByFeatureType(dm, new ChangeData(1, load(60L, "mpdm_featuretype")), 1);
        assertEquals(11L, edit.getDynamicObjectCollection("entry").get(1).getDynamicObject("entryunit").getLong("id"));
    }

    @Test
    void deleteEntryChecksFindTheComponentByMaterialConfigAndDate() throws Exception {
        Start.run("J21", seed("j21_batchedit.json"));
        DynamicObject org = load(100L, "bos_org");
        BatchBomEditBusiness business = new BatchBomEditBusiness();
        DynamicObject bom = load(500L, "pdm_mftbom");
        DynamicObject row = load(900L, "pdm_bombatchedit").getDynamicObjectCollection("entry").get(0);
        row.set("entrymaterial", load(21L, "bd_materialmftinfo"));
        StringBuilder errors = new StringBuilder();
        // a change date before the component is valid: not found
        row.set("entryvaliddate", new java.util.Date(0));
        assertFalse(business.handleDelEntry(bom, row, errors, new ArrayList<>(), "E", org));
        assertTrue(errors.toString().contains("C1在BOM中不存在"), errors.toString());
        // another configuration code: not found with that configuration
        row.set("entryvaliddate", load(500L, "pdm_mftbom").getDynamicObjectCollection("entry").get(0).getDate("entryinvaliddate"));
        // Any object whose id differs from the BOM row's configuration code will do here.
        row.set("entryconfiguredcode", load(11L, "bd_measureunits"));
        errors.setLength(0);
        assertFalse(business.handleDelEntry(bom, row, errors, new ArrayList<>(), "E", org));
        assertTrue(errors.toString().contains("对应配置在BOM中不存在"), errors.toString());
        // invalidate (D): the component ends a second before the change date and stays
        row.set("entryconfiguredcode", null);
        assertTrue(business.handleDelEntry(bom, row, errors, new ArrayList<>(), "D", org));
        // Invalidating keeps all four rows; 5001 and 5002 share group 1.
        assertEquals("5001=1 5002=1 5003= 5004=", entries(bom));
        // The end is set to the change date minus 1000 ms.
        assertEquals(row.getDate("entryvaliddate").getTime() - 1000, bom.getDynamicObjectCollection("entry").get(0).getDate("entryinvaliddate").getTime());
        // delete (E): the component goes with its group's substitute
        bom = load(500L, "pdm_mftbom");
        assertTrue(business.handleDelEntry(bom, row, errors, new ArrayList<>(), "E", org));
        // 5001 goes together with 5002, its substitute in group 1.
        assertEquals("5003= 5004=", entries(bom));
    }

    @Test
    void featureTypeOperationsAddChangeAndReportMissingRows() throws Exception {
        Start.run("J21", seed("j21_batchedit.json"));
        DynamicObject org = load(100L, "bos_org");
        BatchBomEditBusiness business = new BatchBomEditBusiness();
        DynamicObject bom = load(500L, "pdm_mftbom");
        DynamicObject row = load(900L, "pdm_bombatchedit").getDynamicObjectCollection("entry").get(1);
        row.set("entryqtynumerator", new java.math.BigDecimal(3));
        StringBuilder errors = new StringBuilder();
        // H copies the modified fields onto the BOM's row of that option class
        assertTrue(business.handleFeatureTypeEntry(100L, bom, row, errors, Arrays.asList("entryqtynumerator"), "H", org));
        // BOM row index 2 is the row of this option class.
        assertEquals(3, bom.getDynamicObjectCollection("entry").get(2).getInt("entryqtynumerator"));
        // F adds a row numbered last
        assertTrue(business.handleFeatureTypeEntry(100L, bom, row, errors, new ArrayList<>(), "F", org));
        // Four rows exist, so the new row is number 5, with option class 60.
        assertEquals("5 60", bom.getDynamicObjectCollection("entry").get(4).get("seq") + " "
            + bom.getDynamicObjectCollection("entry").get(4).getDynamicObject("featuretype").getPkValue());
        // G of an option class the BOM does not have
        row.set("featuretype", load(11L, "bd_measureunits"));
        assertFalse(business.handleFeatureTypeEntry(100L, bom, row, errors, new ArrayList<>(), "G", org));
        assertTrue(errors.toString().contains("在BOM中不存在"), errors.toString());
        // A of the BOM's own product
        DynamicObject add = load(900L, "pdm_bombatchedit").getDynamicObjectCollection("entry").get(2);
        add.set("entrymaterialid", load(1L, "bd_material"));
        // Cleared so that the check below sees only this call's message.
        errors.setLength(0);
        assertFalse(business.handleFeatureTypeEntry(100L, bom, add, errors, new ArrayList<>(), "A", org));
        assertTrue(errors.toString().contains("“P1”与BOM主产品一致"), errors.toString());
    }
}
