/*
 * Tests component pds_costdetailcomp 91 embedded in supplier cost bill 81. It copies project,
 * purchase list, currency and tax type from the parent and marks itself as the supplier side. It
 * flags the parent as changed when rows change, and refuses to delete preset rows unless opened in
 * the src app. Save stamps project and list on every row. A parent not in status A makes it
 * read-only.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsCostDetailCompEditTest {

    private View parent;

    @BeforeEach
    void openSupplierBill() {
        CostData.load();
        parent = FormRuntime.open("tnd_costdetail", 81L, null);
    }

    @Test
    void componentInSupplierBillTakesParentValuesGuardsPresetRowsAndStampsRowsOnSave() {
        View comp = FormRuntime.embed("pds_costdetailcomp", 91L, null);
        DynamicObject data = comp.getModel().getDataEntity();
        // 51, 71, 1 and "2" come from bill 81, while entrystatus "B" and issupplier are set when
        // the component opens.
        assertEquals(Arrays.asList(51L, 71L, 1L, "2", "B", true), Arrays.asList(data.getLong("projectid.id"),
                data.getLong("purlistid.id"), data.getLong("currencyid.id"), data.get("taxtype"), data.get("entrystatus"), data.get("issupplier")));
        assertTrue(comp.isMustInput("price") && comp.isMustInput("subprice") && !comp.isMustInput("taxprice"));
        assertFalse(comp.isEnabled("ischanged") || comp.isEnabled("subischanged"));

        comp.request(v -> v.getModel().createNewEntryRow("entryentity"));
        // Index 2 is the new row after presets A and B. Editing its qty sets ischanged on the
        // parent entity.
        comp.request(v -> v.getModel().setValue("qty", 3, 2));
        assertTrue(parent.getModel().getDataEntity().getBoolean("ischanged"));
        comp.request(v -> v.getModel().deleteEntryRow("entryentity", 0));
        // The refusal names row 1, the 1-based number of preset row 0.
        assertTrue(comp.log().contains("message: 请勿删除采购方预置且不允许修改的分录。 / 第 1 行"));
        // The new row is not preset, so it can be deleted, leaving two rows to save.
        comp.request(v -> v.getModel().deleteEntryRow("entryentity", 2));
        comp.invokeOperation("save");

        DynamicObjectCollection rows = DataStore.find("pds_costdetailcomp", 91L).getDynamicObjectCollection("entryentity");
        // Row 1 is preset B, stamped with project 51 and list 71.
        assertEquals(Arrays.asList(2, 51L, 71L), Arrays.asList(rows.size(), rows.get(1).getLong("project.id"), rows.get(1).getLong("purlist.id")));
    }

    @Test
    void parentNotInSaveStatusMakesTheComponentReadOnly() {
        // The status is changed on the parent entity before the component opens, so the component
        // sees B when it loads.
        parent.getModel().getDataEntity().set("billstatus", "B");

        View comp = FormRuntime.embed("pds_costdetailcomp", 91L, null);

        assertFalse(comp.isVisible("advcontoolbarap") || comp.isVisible("advcontoolbarap1"));
        assertFalse(comp.isEnabled("entryentity") || comp.isEnabled("subentryentity"));
    }

    @Test
    void inTheSourcingAppPresetRowsMayBeDeleted() {
        View comp = FormRuntime.embed("pds_costdetailcomp", 91L, null);
        // Switching the app to src after opening still lets preset row 0 be deleted, leaving only
        // row B.
        comp.getFormShowParameter().setAppId("src");

        comp.request(v -> v.getModel().deleteEntryRow("entryentity", 0));

        assertEquals(1, comp.getModel().getEntryRowCount("entryentity"));
    }
}
