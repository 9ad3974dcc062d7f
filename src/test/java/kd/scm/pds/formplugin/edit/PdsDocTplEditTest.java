/*
 * Runs the document template form end to end. Choosing business node 11 fills the node field
 * combo. Picking a node field and a special field appends each to the rich text as a label, a
 * colon, a brace tag and a `<br/>`. Saving stores that text as the record's content. The saved
 * record is then reopened to confirm the editor and the combo are rebuilt from what was stored.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsDocTplEditTest {

    @Test
    void pickedFieldsBecomeTagsAndTheTextIsSavedAsContent() {
        ComponentData.load();
        View tpl = FormRuntime.open("pds_doctpl", null, null);
        tpl.request(v -> v.getModel().setValue("biznode", 11L));

        assertTrue(tpl.getComboItems("nodefields").stream().anyMatch(i -> "src_project$billno".equals(i.getValue())));
        tpl.request(v -> {
            v.getModel().setValue("nodefields", "src_project$billno");
            v.getModel().setValue("specialfields", "supplier");
        });
        tpl.invokeOperation("save");

        String text = "供应商：{supplier}<br/>billno：{src_project$billno}<br/>";
        assertEquals(text, tpl.getControlText("richtexteditorap"));
        Object pk = tpl.getModel().getDataEntity().getPkValue();
        assertEquals(text, DataStore.find("pds_doctpl", pk).getString("content"));
        assertEquals(text, FormRuntime.open("pds_doctpl", pk, null).getControlText("richtexteditorap"));
        // FormRuntime.top() is the form reopened just above, so this proves the node field combo
        // is filled again from the stored node without any new selection.
        assertTrue(FormRuntime.top().getComboItems("nodefields").stream().anyMatch(i -> "src_project$bidname".equals(i.getValue())));
    }
}
