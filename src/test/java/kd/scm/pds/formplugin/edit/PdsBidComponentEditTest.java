/*
 * Tests the pds_compqualify component that opens with project 51. Opening applies the node
 * configuration (must-input, visibility, captions) and the parent bill's details. A taskid
 * parameter hides fields that the workflow hides. The configured submit is refused while
 * must-input entry fields are empty. ComponentData.load reseeds the store before each test.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormRuntime;
import standin.View;

class PdsBidComponentEditTest {

    @BeforeEach
    void load() {
        ComponentData.load();
    }

    /**
     * Finds the first seen view of pds_compqualify. get() throws NoSuchElementException if opening
     * the project did not open the component.
     */
    private static View component() {
        return FormRuntime.seen().stream().filter(v -> "pds_compqualify".equals(v.getEntityId())).findFirst().get();
    }

    @Test
    void openingInTheBillAppliesTheNodeConfigurationAndTheParentInfo() {
        FormRuntime.open("src_project", 51L, null);
        View comp = component();

        DynamicObject data = comp.getModel().getDataEntity();
        // All values compare as strings: config 71, origin "2", parent entity src_project, parent
        // bill status A and business status B. Both lists must keep the same order.
        assertEquals(Arrays.asList("71", "2", "src_project", "A", "B"), Arrays.asList(data.get("compconfigid"),
                data.get("origin"), data.get("pentitykey"), data.get("pbillstatus"), data.get("pbizstatus")));
        assertTrue(comp.isMustInput("qualification") && comp.isMustInput("certificate") && comp.isVisible("qty"));
        assertFalse(comp.isVisible("remark"));
        assertTrue(comp.log().contains("caption: qualification = 资格条件要求"));
        // Applying configuration and parent info on open must not leave the model marked as
        // changed.
        assertFalse(comp.getModel().getDataChanged());
    }

    @Test
    void onApprovalPagesWorkflowHiddenFieldsAreHidden() {
        // A taskid in the open parameters marks this as an approval page.
        FormRuntime.open("src_project", 51L, Collections.singletonMap("taskid", "T1"));

        assertFalse(component().isVisible("qty"));
    }

    @Test
    void theConfiguredOperationIsRefusedWhileMustInputFieldsAreEmpty() {
        FormRuntime.open("src_project", 51L, null);
        View comp = component();
        comp.request(v -> {
            v.getModel().setValue("qualification", "三年经验");
            // A new entry row with no certificate is the one the refusal message reports as row 1.
            v.getModel().createNewEntryRow("entryentity");
        });

        assertFalse(comp.invokeOperation("submit").isSuccess());
        assertTrue(comp.log().contains("operation submit cancelled: 请填写必录字段：证书（第1行）。"));
        // Filling certificate at index 0 fills the only empty must-input value, so the second
        // submit succeeds.
        comp.request(v -> v.getModel().setValue("certificate", "ISO", 0));
        assertTrue(comp.invokeOperation("submit").isSuccess());
    }
}
