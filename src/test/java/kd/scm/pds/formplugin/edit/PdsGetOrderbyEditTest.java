/*
 * Runs the sort picker form. The orderby custom parameter is split into numbered field and
 * descending pairs. The field combos are filled from the bizobject entity's fields. On confirm,
 * the pairs are joined back into one comma-separated sort string, returned to the caller as return
 * data. Changing bizobject resets every pair and the stored sort, because the old field names may
 * not exist on the new entity.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormRuntime;
import standin.View;

class PdsGetOrderbyEditTest {

    @Test
    void splitsOffersFieldsRebuildsAndReturnsTheSortString() {
        FormRuntime.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("bizobject", "pds_biznode");
        // number,name desc splits into orderby1 = number with desc1 false, and orderby2 = name
        // with desc2 true. A trailing desc on an item is what turns its flag on.
        params.put("orderby", "number,name desc");
        View view = FormRuntime.open("pds_getorderby", null, params);
        DynamicObject data = view.getModel().getDataEntity();

        assertEquals(Arrays.asList("number", false, "name", true), Arrays.asList(data.get("orderby1"), data.get("desc1"),
                data.get("orderby2"), data.get("desc2")));
        // orderby3 is empty but still offers pds_biznode's fields, such as ishidden, so every slot
        // is filled from bizobject.
        assertTrue(view.getComboItems("orderby3").stream().anyMatch(item -> "ishidden".equals(item.getValue())));

        view.request(v -> {
            v.getModel().setValue("orderby3", "number");
            v.getModel().setValue("orderby4", "enable");
            v.getModel().setValue("desc2", false);
        });
        view.invokeOperation("confirm");

        // The pairs become number, name (desc2 now false) and enable. The number in orderby3
        // repeats orderby1, and the expected string holds it once: number,name,enable.
        assertEquals(Collections.singletonMap("orderby", "number,name,enable"), view.getReturnData());
    }

    @Test
    void changingTheObjectClearsTheSort() {
        FormRuntime.reset();
        // No bizobject is passed here, only orderby, so the sort is set before any object is
        // chosen.
        View view = FormRuntime.open("pds_getorderby", null, Collections.singletonMap("orderby", "number desc"));

        view.request(v -> v.getModel().setValue("bizobject", "pds_compreg"));

        DynamicObject data = view.getModel().getDataEntity();
        // After bizobject changes, orderby1 and orderby are empty strings, not null, and desc1 is
        // false.
        assertEquals(Arrays.asList("", false, ""), Arrays.asList(data.get("orderby1"), data.get("desc1"), data.get("orderby")));
        assertTrue(view.getComboItems("orderby1").stream().anyMatch(item -> "purorg".equals(item.getValue())));
    }
}
