/*
 * Works the pds_datasource bill, which maps target keys of a main form to source business objects,
 * through its tree, search, detail head, entry dialog and close checks. DATA defines a project
 * bill with an entry and an attachment panel, a mobile child form of it, and an enrolment bill
 * used as the source. It also holds one saved bill with three sources: an entry fed by a match
 * rule and a condition, an attachment panel fed from the enrolment entry, and a disabled header
 * field. Each test acts through operations, tree clicks and model requests, then reads the view's
 * state and log.
 */
package kd.scm.pds.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsDataSourceEditTest {

    /** A project bill with a mobile child form, an enrolment bill as source, and one saved data-source bill. */
    private static final String DATA = ("{'entities': ["
            + "{'id': 'ds_supplier', 'type': 'base', 'fields': {'name': 'text'}},"
            + "{'id': 'ds_project', 'type': 'bill', 'alias': 't_src_project', 'fields': {'name': 'text', 'org': 'text'},"
            + " 'entries': {'entryentity': {'name': '采购清单', 'fields': {'material': 'text'}}},"
            + " 'controls': {'attachmentpanel': {'type': 'attachment', 'name': '项目附件'}}},"
            + "{'id': 'ds_project_mob', 'parent': 'ds_project', 'fields': {'name': 'text'}},"
            + "{'id': 'ds_enroll', 'type': 'bill', 'fields': {'billid': 'long', 'org': 'text', 'licence': 'attachment',"
            + " 'supplier': {'type': 'basedata', 'entity': 'ds_supplier', 'name': '供应商'}, 'enrolldate': 'date'},"
            + " 'entries': {'entryentity': {'fields': {'bidfile': 'attachment'}}}}],"
            + "'rows': {'pds_datasource': [{'id': 1, 'mainobject': 'ds_project_mob', 'bizobject': 'ds_project', 'entrytype': '1',"
            + " 'entryentity': ["
            + "{'id': 11, 'targetkey': 'entryentity', 'targettype': '1', 'targetname': '采购清单', 'valuetype': '1',"
            + " 'srcbizobject': 'ds_enroll', 'sourcekey': 'billid', 'mainkey': 'id', 'sourceenable': true,"
            + " 'condition': '{\\'filterRow\\':[{\\'compareType\\':\\'>=\\',\\'fieldName\\':\\'enrolldate\\',\\'value\\':\\'2024-01-01\\'}]}',"
            + " 'match_json': '[{\\'queryfield\\':\\'org\\',\\'valuefield\\':\\'org\\',\\'queryfieldtype\\':\\'0\\',"
            + "\\'valuefieldtype\\':\\'0\\',\\'matchdegree\\':3}]'},"
            + "{'id': 12, 'targetkey': 'attachmentpanel', 'targettype': '2', 'targetname': '项目附件', 'valuetype': '1',"
            + " 'srcbizobject': 'ds_enroll', 'sourcekey': 'billid', 'mainkey': 'id', 'sourceenable': true,"
            + " 'attach_json': '[{\\'srcentrykey\\':\\'entryentity\\',\\'srcpanelkey\\':\\'\\',\\'srcattfield\\':\\'bidfile\\'}]'},"
            + "{'id': 13, 'targetkey': 'org', 'targettype': '3', 'targetname': '采购组织', 'valuetype': '3', 'sourceenable': false}"
            + "]}]}}").replace('\'', '"');

    /**
     * Bill 1, reopened before each test.
     */
    private View bill;

    @BeforeEach
    void openSavedBill() {
        FormRuntime.reset();
        DataStore.load(DATA);
        bill = FormRuntime.open("pds_datasource", 1L, null);
    }

    /**
     * Collects node ids in tree order so that group and child order can be compared as lists.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        nodes.forEach(node -> ids.add(node.getId()));
        return ids;
    }

    private List<TreeNode> groups() {
        // The tree has one root, and its children are the source groups.
        return bill.getTreeRoots("treeviewap").get(0).getChildren();
    }

    private Object value(View view, String key) {
        return view.getModel().getValue(key);
    }

    @Test
    void opensWithSourcesGroupedTheFirstShownAndTheHeadLocked() {
        // Groups come in the order field, entry, attach, and the disabled source 13 under
        // group_field is drawn grey.
        assertEquals(Arrays.asList("group_field", "group_entry", "group_attach"), ids(groups()));
        assertEquals("#999999", groups().get(0).getChildren().get(0).getColor());
        // Focus goes to source 11, the first entry row, rather than to 13, which comes first in
        // the tree, and the head and match rows show source 11.
        assertEquals("11", bill.getFocusedNode("treeviewap"));
        assertEquals("采购清单", value(bill, "targetname_head"));
        assertEquals("org", bill.getModel().getEntryEntity("entry_match").get(0).getString("valuefield"));
        // A saved bill locks mainobject and entrytype.
        assertFalse(bill.isEnabled("mainobject"));
        assertFalse(bill.isEnabled("entrytype"));
    }

    @Test
    void searchNarrowsTheTreeAndNoMatchEmptiesTheDetail() {
        // 附件 occurs only in source 12's target name, so only group_attach remains and source 12
        // fills the head.
        bill.search("searchap", "附件");

        assertEquals(Arrays.asList("group_attach"), ids(groups()));
        assertEquals("attachmentpanel", value(bill, "targetkey_head"));

        // With no match the tree empties, and the head and the queryfield combo are cleared.
        bill.search("searchap", "zzz");

        assertTrue(groups().isEmpty());
        assertEquals("", value(bill, "targetname_head"));
        assertTrue(bill.getComboItems("queryfield").isEmpty());
    }

    @Test
    void clickingASourceShowsItsCombosRowsConditionHeadAndTabs() {
        // The attachment source fills entry_attach from its attach_json, leaves the match rows and
        // the condition empty, and shows tabpageap3 instead of tabpageap2.
        bill.clickTreeNode("treeviewap", "12");

        assertEquals("bidfile", bill.getModel().getEntryEntity("entry_attach").get(0).getString("srcattfield"));
        assertTrue(bill.getModel().getEntryEntity("entry_match").isEmpty());
        assertTrue(bill.getFilterCondition("filtergridap").getFilterRow().isEmpty());
        assertTrue(bill.isVisible("tabpageap3"));
        assertFalse(bill.isVisible("tabpageap2"));

        // Returning to source 11 points the filter grid at ds_enroll and restores its stored
        // condition.
        bill.clickTreeNode("treeviewap", "11");

        assertEquals("ds_enroll", bill.getFilterEntity("filtergridap"));
        assertEquals("enrolldate", bill.getFilterCondition("filtergridap").getFilterRow().get(0).getFieldName());
        assertEquals("billid", value(bill, "sourcekey_head"));
        // The queryfield combo lists the fields of the source entity, including the attachment
        // field licence.
        assertTrue(bill.getComboItems("queryfield").stream().anyMatch(item -> "licence".equals(item.getValue())));
        assertTrue(bill.isVisible("tabpageap2"));
        assertEquals("tabpageap", bill.getActiveTab("tabap"));
    }

    @Test
    void aMainObjectGivesItsBusinessObjectAndAnEntryTypeChangeClearsRowsAndTree() {
        // On a new bill, choosing the mobile form sets bizobject to its parent ds_project and
        // fills the valuefield combo from the parent's fields.
        View created = FormRuntime.open("pds_datasource", null, null);
        created.request(v -> v.getModel().setValue("mainobject", "ds_project_mob"));

        assertEquals("ds_project", ((DynamicObject) value(created, "bizobject")).getPkValue());
        assertTrue(created.getComboItems("valuefield").stream().anyMatch(item -> "org".equals(item.getValue())));

        // On the saved bill, changing entrytype from 1 to 2 drops every source row and the whole
        // tree.
        bill.request(v -> v.getModel().setValue("entrytype", "2"));

        assertTrue(bill.getModel().getEntryEntity("entryentity").isEmpty());
        assertTrue(bill.getTreeRoots("treeviewap").isEmpty());
    }

    @Test
    void aNewSourceIsEnteredInTheDialogWrittenBackAndShown() {
        View created = FormRuntime.open("pds_datasource", null, null);
        // btnnew is refused first while the bill is unsaved, and then while it has no main object.
        created.invokeOperation("btnnew");
        assertTrue(created.log().contains("tip: 请先保存数据源主单据，再操作数据源分录。"));
        created.invokeOperation("save");
        created.invokeOperation("btnnew");
        assertTrue(created.log().contains("tip: 请先选择主单据。"));
        created.request(v -> {
            v.getModel().setValue("mainobject", "ds_project_mob");
            v.getModel().setValue("entrytype", "1");
        });
        created.invokeOperation("btnnew");
        // The dialog opened by btnnew is the top view.
        View dialog = FormRuntime.top();

        dialog.request(v -> {
            v.getModel().setValue("targetkey", "entryentity");
            v.getModel().setValue("srcbizobject", "ds_enroll");
            v.getModel().createNewEntryRow("entry_match");
            v.getModel().setValue("queryfield", "org", 0);
            v.getModel().createNewEntryRow("entry_field");
            v.getModel().setValue("sourcefield", "supplier", 0);
            v.getModel().createNewEntryRow("entry_attach");
            v.getModel().setValue("srcentrykey", "entryentity", 0);
            v.getModel().setValue("valuetype", "1");
            v.getModel().setValue("sourceenable", true);
        });

        // Choosing targetkey entryentity gives targettype "1" and the name 采购清单 from the target
        // form, and the source and main keys are filled as billid and id.
        assertEquals(Arrays.asList("1", "采购清单", "billid", "id"), Arrays.asList(value(dialog, "targettype"),
                value(dialog, "targetname"), value(dialog, "sourcekey"), value(dialog, "mainkey")));
        assertTrue(dialog.getComboItems("targetfield").stream().anyMatch(item -> "material".equals(item.getValue())));
        // Choosing queryfield org filled valuefield org, query type "0" and match degree 3, the
        // same shape as saved source 11.
        DynamicObject match = dialog.getModel().getEntryEntity("entry_match").get(0);
        assertEquals(Arrays.asList("org", "0", 3), Arrays.asList(match.get("valuefield"), match.get("queryfieldtype"),
                match.get("matchdegree")));
        // Picking the base data field supplier fills srcfieldtype "8", basedataentity and colname
        // 供应商 from that field.
        DynamicObject field = dialog.getModel().getEntryEntity("entry_field").get(0);
        assertEquals(Arrays.asList("8", "bd_supplier", "供应商"), Arrays.asList(field.get("srcfieldtype"),
                field.get("basedataentity"), field.get("colname")));
        // With srcentrykey entryentity, the srcattfield combo offers just the one attachment field
        // of that entry.
        assertEquals(1, dialog.getComboItems("srcattfield").size());

        dialog.request(v -> v.addFilterRow("filtergridap", "enrolldate", ">=", "2024-01-01"));
        // btnok writes the dialog back as a new row whose match_json and condition carry the match
        // row and the filter.
        dialog.invokeOperation("btnok");

        assertTrue(dialog.isClosed());
        DynamicObject row = created.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("ds_enroll", row.getString("srcbizobject.number"));
        assertTrue(row.getString("match_json").contains("\"valuefield\":\"org\"")
                && row.getString("condition").contains("enrolldate"));
        // An unsaved row gets a tree id of _tmp_ plus an index, so the new row is _tmp_0 and takes
        // focus.
        assertEquals("_tmp_0", created.getFocusedNode("treeviewap"));
        assertEquals("采购清单", value(created, "targetname_head"));
    }

    @Test
    void okRefusesBlankKeyDuplicateNameMissingSourceFieldsAndBlankMustInput() {
        bill.invokeOperation("btnnew");
        View dialog = FormRuntime.top();

        // Each btnok below follows one more fix, so the log holds one refusal per step, in order.
        dialog.invokeOperation("btnok");
        dialog.request(v -> v.getModel().setValue("targetkey", "entryentity"));
        // With entryentity chosen the name becomes 采购清单, which source 11 already uses, so the
        // duplicate-name tip comes next.
        dialog.invokeOperation("btnok");
        dialog.request(v -> {
            v.getModel().setValue("targetname", "报名明细");
            v.getModel().setValue("valuetype", "1");
        });
        dialog.invokeOperation("btnok");
        // A source object is now set but its key field is still empty, which gives the key-field
        // tip.
        dialog.request(v -> v.getModel().setValue("srcbizobject", "ds_project_mob"));
        dialog.invokeOperation("btnok");
        // A blank valuetype is caught as a required field and cancels the operation instead of
        // showing a tip.
        dialog.request(v -> v.getModel().setValue("valuetype", ""));
        dialog.invokeOperation("btnok");

        assertEquals(Arrays.asList("tip: 请选择主单据数据标识。", "tip: 数据标识名称在当前单据中已存在，请改用其他名称。",
                "tip: 取值方式为业务对象时，数据源必录。", "tip: 取值方式为业务对象时，数据源关键字段必录。",
                "operation btnok cancelled: 请填写“取值方式”。"), dialog.log().stream()
                .filter(line -> line.startsWith("tip:") || line.contains("cancelled:")).collect(Collectors.toList()));
        assertFalse(dialog.isClosed());
    }

    @Test
    void aSecondSourceForTheSameTargetKeyIsRefused() {
        bill.invokeOperation("btnnew");
        FormRuntime.top().request(v -> {
            v.getModel().setValue("targetkey", "entryentity");
            v.getModel().setValue("targetname", "报名明细");
            v.getModel().setValue("srcbizobject", "ds_project");
            v.getModel().setValue("valuetype", "1");
        });
        FormRuntime.top().invokeOperation("btnok");

        // Source 11 already targets entryentity, so the second source is refused on the bill,
        // which keeps its three rows.
        assertTrue(bill.log().contains("tip: 该主单据数据标识已存在数据源配置，请改用修改。"));
        assertEquals(3, bill.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void deletingASourceThenSavingKeepsTheShownSourceAndLocksTheHead() {
        // Deleting source 13 empties group_field, so that group disappears and focus moves to
        // source 11.
        bill.clickTreeNode("treeviewap", "13");
        bill.invokeOperation("btndelete");

        assertEquals(Arrays.asList("group_entry", "group_attach"), ids(groups()));
        assertEquals("11", bill.getFocusedNode("treeviewap"));

        // After submit two rows are stored, the head still shows source 11 with its one match row,
        // and the head stays locked.
        bill.invokeOperation("submit");

        assertEquals(2, DataStore.find("pds_datasource", 1L).getDynamicObjectCollection("entryentity").size());
        assertEquals("采购清单", value(bill, "targetname_head"));
        assertEquals(1, bill.getModel().getEntryEntity("entry_match").size());
        assertFalse(bill.isEnabled("mainobject"));
    }

    @Test
    void anEditOpensTheDialogFilledAndClosingThenAsksAndYesCloses() {
        // An untouched bill closes without a prompt.
        View unchanged = FormRuntime.open("pds_datasource", 1L, null);
        unchanged.userClose();
        assertTrue(unchanged.isClosed());

        bill.invokeOperation("btnedit");
        View dialog = FormRuntime.top();
        // The edit dialog is filled from source 11: its target key, its source key, one match row
        // and one filter row.
        assertEquals(Arrays.asList("entryentity", "billid", 1, 1), Arrays.asList(value(dialog, "targetkey"),
                value(dialog, "sourcekey"), dialog.getModel().getEntryRowCount("entry_match"),
                dialog.getFilterCondition("filtergridap").getFilterRow().size()));
        dialog.request(v -> {
            v.getModel().createNewEntryRow("entry_match");
            // A second match row on billid leaves an unsaved change, and the close prompt names
            // the source and the changed part, 主单据匹配.
            v.getModel().setValue("queryfield", "billid", 1);
        });
        dialog.invokeOperation("btnok");
        bill.userClose();

        assertFalse(bill.isClosed());
        assertTrue(bill.log().contains("confirm: 检测到未保存的修改：采购清单:主单据匹配。是否继续退出？ [OKCancel]"));

        // Answering Yes lets the close go through.
        bill.confirm(MessageBoxResult.Yes);

        assertTrue(bill.isClosed());
    }

    @Test
    void closingAsksWhileASavedSourceIsDeletedButNotOnceAnEditIsUndone() {
        // A separate view of bill 1 shows that deleting a saved source on its own triggers the
        // prompt, reported as 分录增删.
        View deleted = FormRuntime.open("pds_datasource", 1L, null);
        deleted.clickTreeNode("treeviewap", "13");
        deleted.invokeOperation("btndelete");
        deleted.userClose();

        assertTrue(deleted.log().contains("confirm: 检测到未保存的修改：采购组织:分录增删。是否继续退出？ [OKCancel]"));

        bill.invokeOperation("btnedit");
        FormRuntime.top().request(v -> {
            v.getModel().createNewEntryRow("entry_match");
            v.getModel().setValue("queryfield", "billid", 1);
        });
        FormRuntime.top().invokeOperation("btnok");
        // A second edit removes the added match row again, so the source equals its saved state
        // and the bill closes without a prompt.
        bill.invokeOperation("btnedit");
        FormRuntime.top().request(v -> v.getModel().deleteEntryRow("entry_match", 1));
        FormRuntime.top().invokeOperation("btnok");
        bill.userClose();

        assertTrue(bill.isClosed());
    }
}
