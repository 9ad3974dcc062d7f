/*
 * Tests project bill 51 together with its embedded qualification component. Saving the bill also
 * stores the component's data under billid 51 and clears its changed flag. Closing while component
 * data is unsaved asks a Yes/No question, and only Yes closes. The setup changes qualification so
 * that both tests start with changed component data.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsBillCompTplEditTest {

    private View bill;
    private View comp;

    @BeforeEach
    void open() {
        ComponentData.load();
        bill = FormRuntime.open("src_project", 51L, null);
        comp = FormRuntime.seen().stream().filter(v -> "pds_compqualify".equals(v.getEntityId())).findFirst().get();
        // This edit is the unsaved component change that both tests depend on.
        comp.request(v -> v.getModel().setValue("qualification", "三年经验"));
    }

    @Test
    void savingTheBillKeepsTheComponentDataWithIt() {
        bill.invokeOperation("save");

        // The component row is looked up by billid 51, the id of the parent bill.
        assertEquals("三年经验", DataStore.select("pds_compqualify", new QFilter("billid", "=", 51L).toArray(), null)
                .get(0).getString("qualification"));
        assertFalse(comp.getModel().getDataChanged());
    }

    @Test
    void closingWithChangedComponentDataAsksAndYesCloses() {
        bill.userClose();
        assertFalse(bill.isClosed());
        assertTrue(bill.log().contains("confirm: 组件数据已修改，是否放弃修改并关闭？ [YesNo]"));

        // No keeps the bill open and does not remember the answer. The next userClose asks again,
        // and Yes then closes.
        bill.confirm(MessageBoxResult.No);
        assertFalse(bill.isClosed());
        bill.userClose();
        bill.confirm(MessageBoxResult.Yes);
        assertTrue(bill.isClosed());
    }
}
