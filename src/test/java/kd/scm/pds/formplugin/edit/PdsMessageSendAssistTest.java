/*
 * Runs the supplier letter bill opened from a decision bill. On creation the form fills its header
 * from the source bill and code rule. It lists the decision's suppliers as winners or losers,
 * picks default templates per letter type, and builds a tree that groups suppliers under win and
 * fail. buildmsg fills every supplier's notice from its template, and the content editor always
 * shows the notice of the current tree node. Edits to content are written back into that
 * supplier's row, so the page cache's current node must match the row being edited. send saves
 * first, then needs a send type before it changes the status.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.BillView;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsMessageSendAssistTest {

    /**
     * The expected letter for supplier 71 from template 201: name, bill number and project name,
     * then a table of 71's decision rows. The table keeps both rows, won (true) and lost (false),
     * because only the pre-win case filters it.
     */
    private static final String WIN_71 = "甲：DB-001 P1 中标<table><tr><th>物料</th><th>中标</th></tr>"
            + "<tr><td>电脑</td><td>true</td></tr><tr><td>打印机</td><td>false</td></tr></table>";

    private View bill;

    @BeforeEach
    void openBill() {
        FormRuntime.reset();
        // Single quotes are swapped for double quotes before loading. In the data, suppliers 71
        // and 73 are invited for project 51 and 72 is not. Decision 301 has four rows, and only 71
        // (电脑) and 72 (打印机) win one. Node 15 serves src_decision and has templates 200, 201
        // (default) and 202. Node 16 with template 203 serves src_project.
        DataStore.load(("{'entities': [{'id': 'src_project', 'fields': {'name': 'text'}},"
                + "{'id': 'bd_supplier', 'fields': {'name': 'text'}},"
                + "{'id': 'src_supplierinvite', 'fields': {'billid': 'long', 'isinvite': 'combo', 'supplier': {'type': 'basedata', 'entity': 'bd_supplier'}}},"
                + "{'id': 'src_decision', 'type': 'bill', 'fields': {'billno': 'text', 'project': {'type': 'basedata', 'entity': 'src_project'}},"
                + "'entries': {'entryentity': {'fields': {'supplier': {'type': 'basedata', 'entity': 'bd_supplier'},"
                + "'material': {'type': 'text', 'name': '物料'}, 'iswin': {'type': 'boolean', 'name': '中标'}}}}}],"
                + "'rows': {'src_project': [{'id': 51, 'name': 'P1'}],"
                + "'bd_supplier': [{'id': 71, 'name': '甲'}, {'id': 72, 'name': '乙'}, {'id': 73, 'name': '丙'}],"
                + "'src_supplierinvite': [{'billid': 51, 'isinvite': '1', 'supplier': 71}, {'billid': 51, 'isinvite': '1', 'supplier': 73},"
                + "{'billid': 51, 'isinvite': '0', 'supplier': 72}],"
                + "'src_decision': [{'id': 301, 'billno': 'DB-001', 'project': 51, 'entryentity': ["
                + "{'supplier': 71, 'material': '电脑', 'iswin': true}, {'supplier': 71, 'material': '打印机', 'iswin': false},"
                + "{'supplier': 72, 'material': '打印机', 'iswin': true}, {'supplier': 73, 'material': '电脑', 'iswin': false}]}],"
                + "'pds_biznode': [{'id': 15, 'number': '05', 'bizobject': 'src_decision'}, {'id': 16, 'number': '06', 'bizobject': 'src_project'}],"
                + "'pds_doctpl': [{'id': 200, 'number': 'T0', 'letterstype': '1', 'biznode': 15},"
                + "{'id': 201, 'number': 'T1', 'letterstype': '1', 'biznode': 15, 'isdefault': true,"
                + "'content': '{supplier}：{src_decision$billno} {src_decision$project.name} 中标{windetail}'},"
                + "{'id': 202, 'number': 'T2', 'letterstype': '2', 'biznode': 15, 'content': '{supplier}：未中标 {nokey}'},"
                + "{'id': 203, 'number': 'T3', 'letterstype': '1', 'biznode': 16, 'isdefault': true}]},"
                + "'codeRules': {'pds_message': 'MSG-'}}").replace('\'', '"'));
        // Each test starts from a new letter bill for decision 301 with no letterstype. The
        // pre-win test reopens it with letterstype 3.
        bill = FormRuntime.open("pds_message", null, params("src_decision", null));
    }

    /**
     * srcbillid is always 301, passed as a string. letterstype is only put in when given, so a
     * null leaves the key absent rather than mapped to null.
     */
    private static Map<String, Object> params(String srcBillType, String lettersType) {
        Map<String, Object> params = new HashMap<>();
        params.put("srcbilltype", srcBillType);
        params.put("srcbillid", "301");
        if (lettersType != null) {
            params.put("letterstype", lettersType);
        }
        return params;
    }

    private List<String> rows(String field) {
        return bill.getModel().getEntryEntity("supplierentry").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private DynamicObject data() {
        return bill.getModel().getDataEntity();
    }

    @Test
    void openingANewBillFillsBaseInfoSuppliersTemplatesAndTree() {
        // The bill number is the code rule prefix plus 0001. The status is A. wintpl takes 201,
        // the node's default type 1 template. failtpl takes 202, the only type 2 template of node
        // 15, even though it is not marked default.
        assertEquals(Arrays.asList("MSG-0001", "A", "DB-001", "1", "您有一份关于“DB-001”的函件，请查阅。", "201", "202"),
                Arrays.asList(data().getString("billno"), data().getString("billstatus"), data().getString("srcbillno"),
                        data().getString("publisher"), data().getString("portalmsg"), data().getString("wintpl"),
                        data().getString("failtpl")));
        assertEquals(Arrays.asList("71", "72", "73"), rows("supplier"));
        // A supplier gets letter type 1 if any of its decision rows won, and 2 otherwise: 71 and
        // 72 each have a won row, and 73 has none.
        assertEquals(Arrays.asList("1", "1", "2"), rows("supletterstype"));
        assertTrue(bill.isVisible("tabpageap1") && bill.isVisible("tabpageap2") && !bill.isVisible("tabpageap3"));
        // Save stays hidden until letters exist. The buildmsg test shows it appearing.
        assertFalse(bill.isVisible("bar_save"));
        // The tree prints each node as id, text and, after <, its parent. Suppliers hang under win
        // or fail by their letter type, in entry order.
        assertEquals("[root 供应商, win 中标通知书 <root, fail 未中标通知书 <root, 71 甲 <win, 72 乙 <win, 73 丙 <fail]",
                bill.getTreeRoots("treeviewap").toString());
        assertEquals(BillOperationStatus.ADDNEW, ((BillView) bill).getBillStatus());
    }

    @Test
    void buildmsgBuildsEachLetterFromItsTemplateAndShowsTheCurrentOne() {
        // buildmsg does not report success, yet the assertions below show every notice filled and
        // nothing written to the store.
        assertFalse(bill.invokeOperation("buildmsg").isSuccess());

        // 72's table holds only its own won row. 73 uses template 202, where {nokey} matches no
        // field and is left in the text unchanged.
        assertEquals(Arrays.asList(WIN_71, "乙：DB-001 P1 中标<table><tr><th>物料</th><th>中标</th></tr><tr><td>打印机</td><td>true</td></tr></table>",
                "丙：未中标 {nokey}"), rows("notice"));
        // After building, content shows the first row's notice, supplier 71's.
        assertEquals(WIN_71, data().getString("content"));
        assertTrue(bill.isVisible("bar_save"));
        assertTrue(DataStore.select("pds_message", null, null).isEmpty());
    }

    @Test
    void saveKeepsTheEditedLetterAndTheTreeShowsEachSuppliersLetter() {
        // The edited content belongs to the current node, 71, and is kept in its row when the bill
        // saves.
        bill.invokeOperation("buildmsg");
        bill.request(v -> v.getModel().setValue("content", "改过的通知"));

        bill.invokeOperation("save");
        // Clicking 73 loads 73's notice into content and proves the edit did not spill into
        // another row.
        bill.clickTreeNode("treeviewap", "73");

        assertEquals("改过的通知", DataStore.find("pds_message", data().getPkValue())
                .getDynamicObjectCollection("supplierentry").get(0).getString("notice"));
        assertEquals("丙：未中标 {nokey}", data().getString("content"));
        // A group node is clicked before returning to 71, which shows 71's edited notice again.
        bill.clickTreeNode("treeviewap", "win");
        bill.clickTreeNode("treeviewap", "71");
        assertEquals("改过的通知", data().getString("content"));
    }

    @Test
    void sendSavesThenStopsWithoutSendTypeAndRefreshesAfterSending() {
        // Send saves before checking the send type: the bill is stored with status A even though
        // the operation fails with the tip.
        assertFalse(bill.invokeOperation("send").isSuccess());
        assertTrue(bill.log().contains("tip: 请选择发布方式。"));
        assertEquals("A", DataStore.find("pds_message", data().getPkValue()).getString("billstatus"));

        bill.request(v -> v.getModel().setValue("sendtype", "1"));
        assertTrue(bill.invokeOperation("send").isSuccess());

        // With sendtype 1, send succeeds, the status becomes C, the bill switches to AUDIT and a
        // refresh operation follows.
        assertEquals("C", data().getString("billstatus"));
        assertEquals(BillOperationStatus.AUDIT, ((BillView) bill).getBillStatus());
        assertTrue(bill.log().contains("operation refresh: success"));
    }

    @Test
    void batchFillAttachCopiesTheSelectedRowsAttachmentToEveryRow() {
        // Only row 1 has an attachment, and it is the selected row. batchfillattach copies it to
        // all three rows.
        bill.request(v -> v.getModel().setValue("attachment", "评标报告.pdf", 1));
        bill.selectRows("supplierentry", 1);

        bill.invokeOperation("batchfillattach");

        assertEquals(Collections.nCopies(3, "评标报告.pdf"), rows("attachment"));
    }

    @Test
    void supplierPickerOffersInvitedSuppliersAndTemplatePickerTheLetterTypesTemplatesOfTheNode() {
        // The supplier picker offers only suppliers invited to the decision's project (isinvite
        // 1), so 72 is left out. The win template picker offers node 15's type 1 templates 200 and
        // 201, which leaves out 202 (type 2) and 203 (node 16).
        assertEquals(Arrays.asList(71L, 73L), bill.f7("supplier", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(200L, 201L), bill.f7("wintpl", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void preWinLettersGoToWinnersOnlyAndShowOnlyTheWonRowsWhenAsked() {
        // With letterstype 3, only suppliers with a won row (71 and 72) get rows, both typed 3.
        bill = FormRuntime.open("pds_message", null, params("src_decision", "3"));
        bill.request(v -> {
            v.getModel().setValue("preonlyshowwindetail", true);
            v.getModel().setValue("prewintpl", 201L);
        });

        assertEquals(Arrays.asList("3", "3"), rows("supletterstype"));
        // preonlyshowwindetail drops 71's lost 打印机 row from the table, leaving the 电脑 row.
        assertEquals("甲：DB-001 P1 中标<table><tr><th>物料</th><th>中标</th></tr><tr><td>电脑</td><td>true</td></tr></table>",
                rows("notice").get(0));
    }

    @Test
    void deletingASupplierRowRebuildsTheTreeAndShowsTheNextLetter() {
        bill.invokeOperation("buildmsg");

        // Deleting row 0 removes 71 from the tree. The current node moves to the next supplier,
        // 72, recorded in the page cache under pds_msg_currentnode, and content shows the new
        // first row's notice.
        bill.request(v -> v.getModel().deleteEntryRow("supplierentry", 0));

        assertEquals("[root 供应商, win 中标通知书 <root, fail 未中标通知书 <root, 72 乙 <win, 73 丙 <fail]",
                bill.getTreeRoots("treeviewap").toString());
        assertEquals("72", bill.getPageCache().get("pds_msg_currentnode"));
        assertEquals(rows("notice").get(0), data().getString("content"));
    }
}
