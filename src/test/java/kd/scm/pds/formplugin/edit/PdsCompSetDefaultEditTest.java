/*
 * Checks defaults on project 51. Opening fills the empty bidname and empty row units, and a
 * purentry row created afterwards also gets the row default.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormRuntime;
import standin.View;

class PdsCompSetDefaultEditTest {

    @Test
    void openingFillsEmptyHeaderAndRowValuesAndNewRowsGetTheRowDefaults() {
        ComponentData.load();
        View bill = FormRuntime.open("src_project", 51L, null);
        bill.request(v -> v.getModel().createNewEntryRow("purentry"));

        DynamicObjectCollection rows = bill.getModel().getEntryEntity("purentry");
        assertEquals("年度采购", bill.getModel().getValue("bidname"));
        // Rows 1 and 2 show the default. Row 0 keeps a different value, so only empty cells are
        // filled. Row 2 is the row created above.
        assertEquals(Arrays.asList("箱", "件", "件"), Arrays.asList(rows.get(0).get("unit"), rows.get(1).get("unit"), rows.get(2).get("unit")));
    }
}
