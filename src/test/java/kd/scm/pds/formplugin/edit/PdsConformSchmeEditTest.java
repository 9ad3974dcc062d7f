/*
 * Tests the conformity scheme editor, opened as a new form. Choosing bizobject fills the operation
 * combo with the object's controllable operations. Choosing a check item on a row fills the
 * component registered under that item's name and the item's parameters, and the parameter picker
 * offers only those parameters. Save stamps every parameter row with the scheme and its check
 * item. Choosing another check item replaces the parameters.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsConformSchmeEditTest {

    private View scheme;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        // Of the four project operations, unaudit and conformcheck are donothing and are left out
        // of the combo. Parameters 33 and 34 belong to check 31, and 36 belongs to 32. Component
        // 41 (node 16) has the same name as check 31, and no component has the name of check 32.
        DataStore.load("{\"entities\": [{\"id\": \"pbd_check_item\", \"type\": \"base\", \"fields\": {\"name\": \"text\"}},"
                + "{\"id\": \"src_project\", \"type\": \"bill\", \"operations\": {\"save\": \"save\", \"submit\": \"submit\","
                + " \"unaudit\": \"donothing\", \"conformcheck\": \"donothing\"}}],"
                + "\"rows\": {\"pbd_check_item\": [{\"id\": 31, \"name\": \"保证金检查\"}, {\"id\": 32, \"name\": \"寻源方式检查\"}],"
                + "\"pds_biznode\": [{\"id\": 16, \"number\": \"61\"}],"
                + "\"pds_compreg\": [{\"id\": 41, \"name\": \"保证金检查\", \"biznode\": 16}],"
                + "\"pds_extdata\": [{\"id\": 33, \"checkitem\": 31, \"paramvalue\": \"5000\"}, {\"id\": 34, \"checkitem\": 31},"
                + " {\"id\": 36, \"checkitem\": 32, \"paramvalue\": \"1\"}]}}");
        scheme = FormRuntime.open("pds_conformscheme", null, null);
    }

    /**
     * With field null this returns each row's own pk; otherwise it returns the pk of the basedata
     * in that field, and fails on an empty field.
     */
    private List<Object> pks(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> field == null ? r.getPkValue() : r.getDynamicObject(field).getPkValue()).collect(Collectors.toList());
    }

    @Test
    void schemeOffersTheControllableOperationsFillsParametersAndStampsThemOnSave() {
        scheme.request(v -> {
            v.getModel().setValue("bizobject", "src_project");
            v.getModel().setValue("operation", "submit");
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().setValue("checkitem", 31L, 0);
        });
        // Only save and submit remain, as value=caption pairs.
        assertEquals("[save=save, submit=submit]", scheme.getComboItems("operation").toString());

        DynamicObject row = scheme.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(41L, row.getDynamicObject("compobj").getPkValue());
        List<DynamicObject> params = row.getDynamicObjectCollection("subentryentity");
        assertEquals(Arrays.asList(33L, 34L), pks(params, "parameter"));
        // Row 0 takes "5000" from parameter 33. Parameter 34 has no value to copy.
        assertEquals("5000", params.get(0).getString("paramvalue"));
        assertEquals(Arrays.asList(33L, 34L), pks(scheme.f7("parameter", 0), null));

        scheme.invokeOperation("save");
        DynamicObject stored = DataStore.find("pds_conformscheme", scheme.getModel().getDataEntity().getPkValue());
        // Sub-row 1 is parameter 34. After save it points at the stored scheme and at check item
        // 31.
        DynamicObject param = stored.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(1);
        assertEquals(Arrays.asList(stored.getPkValue(), 31L), Arrays.asList(param.getDynamicObject("checkscheme").getPkValue(),
                param.getDynamicObject("checkitem_para").getPkValue()));

        // The checkitem operation opens the check item list with both stored items.
        scheme.invokeOperation("checkitem");
        assertEquals("pbd_check_item", FormRuntime.top().getEntityId());
        assertEquals(2, FormRuntime.top().getListRows().size());
    }

    @Test
    void anotherCheckItemReplacesTheParametersAndFindsNoComponent() {
        scheme.request(v -> {
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().setValue("checkitem", 31L, 0);
            // Switching from 31 to 32 drops parameters 33 and 34 for 36 and clears compobj, since
            // no component matches item 32.
            v.getModel().setValue("checkitem", 32L, 0);
        });

        DynamicObject row = scheme.getModel().getEntryEntity("entryentity").get(0);
        assertNull(row.getDynamicObject("compobj"));
        assertEquals(Arrays.asList(36L), pks(row.getDynamicObjectCollection("subentryentity"), "parameter"));
        assertEquals(Arrays.asList(36L), pks(scheme.f7("parameter", 0), null));
    }
}
