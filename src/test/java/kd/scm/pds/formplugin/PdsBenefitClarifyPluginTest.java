/*
 * Drives the pds_benefitclarify dialog opened for two src_mytask rows and checks what it shows and
 * what its clarify operation writes. openTaskList loads a project, two suppliers of which only one
 * is invited, two templates for the same node and letter type, and two pending tasks. It then
 * opens the task list so the rows can be read back after a declaration. The tests cover the
 * default-template text, the plain fallback, both refusals and a successful declaration.
 */
package kd.scm.pds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsBenefitClarifyPluginTest {

    private View tasks;

    @BeforeEach
    void openTaskList() {
        FormRuntime.reset();
        // Single quotes keep the JSON readable inside Java, and the replace turns them into double
        // quotes before loading.
        DataStore.load(("{'entities': [{'id': 'src_project', 'fields': {'billno': 'text', 'bidname': 'text'}},"
                + "{'id': 'bd_supplier', 'fields': {'name': 'text'}},"
                + "{'id': 'src_supplierinvite', 'fields': {'billid': 'long', 'isinvite': 'combo', 'supplier': {'type': 'basedata', 'entity': 'bd_supplier'}}},"
                + "{'id': 'src_mytask', 'fields': {'project': {'type': 'basedata', 'entity': 'src_project'}, 'handlestatus': 'combo',"
                + "'isnobenifit': 'boolean', 'description': 'text', 'handler': 'long', 'handletime': 'datetime'}, 'operations': {'refresh': 'refresh'}}],"
                + "'rows': {'src_project': [{'id': 51, 'billno': 'PRJ-1', 'bidname': '一标段'}],"
                + "'bd_supplier': [{'id': 71, 'name': '甲'}, {'id': 72, 'name': '乙'}],"
                + "'src_supplierinvite': [{'billid': 51, 'isinvite': '1', 'supplier': 71}, {'billid': 51, 'isinvite': '0', 'supplier': 72}],"
                + "'pds_biznode': [{'id': 11, 'number': '01'}],"
                + "'pds_doctpl': [{'id': 208, 'number': 'T8', 'biznode': 11, 'letterstype': '7', 'content': 'other'},"
                + "{'id': 207, 'number': 'T9', 'biznode': 11, 'letterstype': '7', 'isdefault': true, 'content': '{billno}/{bidname}/{supplier}'}],"
                + "'src_mytask': [{'id': 901, 'project': 51, 'handlestatus': '0'}, {'id': 902, 'project': 51, 'handlestatus': '0'}]}}")
                .replace('\'', '"'));
        tasks = FormRuntime.list("src_mytask");
    }

    private View openDialog() {
        // handleids carries both task ids as one comma-separated string, so a single declaration
        // applies to both tasks.
        return FormRuntime.openDialog("pds_benefitclarify", Collections.singletonMap("handleids", "901,902"));
    }

    @Test
    void showsTheProjectAndItsInvitedSuppliersThroughTheDefaultTemplate() {
        // Only supplier 71 has isinvite "1", so the supplier placeholder yields 甲 alone, and the
        // text follows template 207, the one marked isdefault, rather than 208.
        assertEquals("PRJ-1/一标段/甲", openDialog().getControlState("content"));
    }

    @Test
    void showsPlainLinesWithoutATemplate() {
        // With both templates gone the dialog falls back to billno, bidname and each invited
        // supplier, each followed by <br>.
        DataStore.delete("pds_doctpl", new QFilter[] {new QFilter("id", "in", Arrays.asList(207L, 208L))});

        assertEquals("PRJ-1<br>一标段<br>甲<br>", openDialog().getControlState("content"));
    }

    @Test
    void refusesNoChoiceAndAConflictWithoutDescription() {
        View dialog = openDialog();
        // No radio choice has been made yet, so the first clarify fails.
        assertFalse(dialog.invokeOperation("clarify").isSuccess());

        // Choice "2" with a description of only spaces is still refused, so a blank description
        // counts as missing.
        dialog.request(v -> v.getModel().setValue("radiogroupfield", "2"));
        dialog.request(v -> v.getModel().setValue("description", "  "));
        assertFalse(dialog.invokeOperation("clarify").isSuccess());

        assertTrue(dialog.log().containsAll(Arrays.asList("tip: 请选择是否有利益关系冲突，再进行确认。", "tip: 存在利益关系冲突，请填申报信息。")));
        // Failed attempts leave task 901 at status "0".
        assertEquals("0", DataStore.find("src_mytask", 901L).getString("handlestatus"));
    }

    @Test
    void aValidDeclarationIsRecordedOnTheTasksAndRefreshesTheList() {
        View dialog = openDialog();
        dialog.request(v -> {
            v.getModel().setValue("radiogroupfield", "2");
            v.getModel().setValue("description", "与甲有亲属关系");
        });

        assertTrue(dialog.invokeOperation("clarify").isSuccess());

        assertTrue(dialog.log().contains("message: 利益关系申报成功。"));
        // The rows are read through the list view, so both tasks must be updated and the list
        // refreshed: status "1", isnobenifit false for choice "2", the description, and handler 1.
        for (DynamicObject task : tasks.getListRows()) {
            assertEquals(Arrays.asList("1", false, "与甲有亲属关系", 1L), Arrays.asList(task.getString("handlestatus"),
                    task.getBoolean("isnobenifit"), task.getString("description"), task.getLong("handler")));
        }
        // The refreshed list still holds both tasks, so the loop above checked two rows.
        assertEquals(2, tasks.getListRows().size());
    }
}
