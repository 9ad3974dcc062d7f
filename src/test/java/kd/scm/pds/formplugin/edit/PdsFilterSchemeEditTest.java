/*
 * Runs the expert and supplier filter scheme forms. Both forms share one flow, held in
 * fillAndSave: choose a base data entity, fill one entry row, add a filter grid row and save. The
 * tests then compare the combos, the stored row, the condition JSON and the reopened filter grid.
 * The combos for query, value and org fields are rebuilt from the chosen base data's fields, so
 * every entry value must be set after basedata in the same request. A failed save must leave the
 * store empty, and clearing basedata must empty every combo.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

/** The expert filter scheme (PdsExpertFilterEdit) and the supplier filter scheme (PdsSupplierFilterEdit). */
class PdsFilterSchemeEditTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        // The store declares src_expert with name and level (integer), and bd_supplier with name
        // and regdate (date). These field lists are what the query field combos below must match,
        // with id added in front.
        DataStore.load("{\"entities\": [{\"id\": \"src_expert\", \"type\": \"base\", \"fields\": {\"name\": \"text\", \"level\": \"integer\"}},"
                + "{\"id\": \"bd_supplier\", \"type\": \"base\", \"fields\": {\"name\": \"text\", \"regdate\": \"date\"}}],"
                + "\"params\": {\"0DUM2+6E41IA\": {\"isv\": \"kdtest\"}}}");
    }

    /**
     * Collects only the values of a combo's items, in display order, so whole lists can be
     * compared.
     */
    private List<String> items(View view, String combo) {
        return view.getComboItems(combo).stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    /** Chooses the base data, fills a row, enters a grid condition and saves; gives the stored scheme. */
    private DynamicObject fillAndSave(View view, String baseData, String queryField, String valueField) {
        // Setting basedata first matters: the entry row's field combos are filled from it, so
        // fieldname, queryfield and valuefield only have choices once it is set.
        view.request(v -> {
            v.getModel().setValue("basedata", baseData);
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().setValue("fieldname", "name", 0);
            v.getModel().setValue("queryfield", queryField, 0);
            v.getModel().setValue("valuefield", valueField, 0);
            v.getModel().setValue("purorg", 100L);
        });
        // The filter row goes in after the request, because the filter grid's entity follows
        // basedata. A field not in that entity is refused, as the last test shows.
        view.addFilterRow("filtergridap", queryField, ">=", "2");
        view.invokeOperation("save");
        // The scheme is read back from DataStore rather than the view, so the assertions see what
        // was actually persisted.
        return DataStore.find(view.getEntityId(), view.getModel().getDataEntity().getPkValue());
    }

    @Test
    void expertSchemeWorksOnTheChosenBaseDataAndSavesConditionAndMatchFields() {
        View view = FormRuntime.open("pds_expertfilter", null, null);
        // Before any base data is chosen, displayfields already offers the expert columns. The
        // test then expects valuefield to offer the same list once the row exists.
        assertEquals(Arrays.asList("id", "expert", "name", "major", "phone"), items(view, "displayfields"));

        DynamicObject saved = fillAndSave(view, "src_expert", "level", "expert");
        // The query fields are exactly src_expert's declared fields (name, level) after a leading
        // id.
        assertEquals(Arrays.asList("id", "name", "level"), items(view, "queryfield"));
        assertEquals(items(view, "displayfields"), items(view, "valuefield"));
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // fieldid is copied from fieldname (name). The type codes are stored as strings and follow
        // the chosen fields: the integer field level gives 1 and the value field expert gives 2.
        // In the supplier test, the date field regdate gives 4.
        assertEquals(Arrays.asList("name", "1", "2"), Arrays.asList(row.get("fieldid"), row.get("queryfieldtype"), row.get("valuefieldtype")));
        // The grid row level >= 2 is stored as JSON under filterRow, with compareType, fieldName
        // and value in that order, and the value kept as the string 2.
        assertEquals("{\"filterRow\":[{\"compareType\":\">=\",\"fieldName\":\"level\",\"value\":\"2\"}]}", saved.get("condition"));
        assertEquals(1, saved.get("matchfield"));
        assertEquals("kdtest", saved.get("isv"));

        // Reopening by primary key must restore both the grid's entity (src_expert) and its
        // condition, which prints as [level >= 2].
        View reopened = FormRuntime.open("pds_expertfilter", saved.getPkValue(), null);
        assertEquals("src_expert", reopened.getFilterEntity("filtergridap"));
        assertEquals("[level >= 2]", reopened.getFilterCondition("filtergridap").toString());
    }

    @Test
    void supplierSchemeAlsoCopiesTheSupplierFieldAndTakesValuesFromTheInviteHelper() {
        View view = FormRuntime.open("pds_supplierfilter", null, null);
        DynamicObject saved = fillAndSave(view, "bd_supplier", "regdate", "phone");
        // orgfieldname is set after the save, so the orgfieldid check below reads the view's
        // model, not the stored scheme.
        view.request(v -> v.getModel().setValue("orgfieldname", "regdate", 0));

        assertEquals(Arrays.asList("id", "name", "regdate"), items(view, "orgfieldname"));
        // These value fields differ from bd_supplier's declared fields (only name and regdate).
        // The supplier form therefore takes its value field choices from somewhere other than the
        // base data.
        assertEquals(Arrays.asList("id", "supplier", "name", "contacts", "phone"), items(view, "valuefield"));
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        // regdate as the query field gives type 4, and the supplier value field phone gives 0.
        assertEquals(Arrays.asList("4", "0"), Arrays.asList(row.get("queryfieldtype"), row.get("valuefieldtype")));
        assertEquals("regdate", view.getModel().getValue("orgfieldid", 0));
        assertEquals(1, saved.get("matchfield"));
    }

    @Test
    void unknownEntryPluginRefusesTheSaveAndClearedBaseDataEmptiesTheCombos() {
        View view = FormRuntime.open("pds_supplierfilter", null, null);
        view.request(v -> {
            v.getModel().setValue("basedata", "bd_supplier");
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().setValue("pluginclass", "kd.scm.NoSuchPlugin", 0);
        });

        // A pluginclass that names no loadable class makes save fail. The tip gives the 1-based
        // row number and the class name.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.log().contains("tip: 分录第1行的扩展插件kd.scm.NoSuchPlugin不存在。"));
        // Because the save was refused, nothing of pds_supplierfilter reached the store.
        assertTrue(DataStore.select("pds_supplierfilter", null, null).isEmpty());
        // level belongs to src_expert, not bd_supplier, so the filter grid bound to bd_supplier
        // rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> view.addFilterRow("filtergridap", "level", "=", "1"));

        // Setting basedata to null must empty fieldname, orgfieldname and valuefield, so no choice
        // from the old entity survives.
        view.request(v -> v.getModel().setValue("basedata", null));
        assertTrue(items(view, "fieldname").isEmpty() && items(view, "orgfieldname").isEmpty() && items(view, "valuefield").isEmpty());
    }
}
