/*
 * Tests the pds_comptplfile component opened with project 51. While loading it shows a mask, runs
 * the dataLoadedCallBack client callback and hides the mask. It copies org 100, project 51 and
 * bill number P-001 from the parent. On save it writes the header parentid into every entry row.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormRuntime;
import standin.View;

class PdsCompTplEditTest {

    @Test
    void takesTheParentsOrgProjectAndNumberAndSaveWritesTheParentIdIntoEveryRow() {
        ComponentData.load();
        FormRuntime.open("src_project", 51L, null);
        View tpl = FormRuntime.seen().stream().filter(v -> "pds_comptplfile".equals(v.getEntityId())).findFirst().get();

        // containsAll ignores order; it only requires that all three log lines occurred.
        assertTrue(tpl.log().containsAll(Arrays.asList("loading: 加载中", "clientCallBack: dataLoadedCallBack", "loading hidden")));
        DynamicObject data = tpl.getModel().getDataEntity();
        assertEquals(Arrays.asList(100L, 51L, "P-001"), Arrays.asList(data.get("mainorg"), data.get("projectf7"), data.get("compbillno")));

        tpl.request(v -> {
            v.getModel().setValue("parentid", "P9");
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().createNewEntryRow("entryentity");
        });
        // data was read before the save, so the row checks rely on save writing into that same
        // entity object.
        tpl.invokeOperation("save");

        // Both new rows get "P9" from the header parentid.
        assertEquals(Arrays.asList("P9", "P9"), Arrays.asList(data.getDynamicObjectCollection("entryentity").get(0).get("entryparentid"),
                data.getDynamicObjectCollection("entryentity").get(1).get("entryparentid")));
        assertFalse(tpl.isLoading());
    }
}
