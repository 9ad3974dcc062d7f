/*
 * Tests PdsDetailBidDocUploadHandler.process with an enroll context carrying attachment bill 71.
 * On success it replaces supplier 61's documents of billtype "4" with one new document per bill
 * row that has attachments, filled from the bill and the row. A context without success changes
 * nothing. A bill of the wrong kind is raised as a KDBizException whose message names
 * IllegalArgumentException.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import standin.DataStore;
import standin.FormRuntime;

class PdsDetailBidDocUploadHandlerTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        // Documents: 91 is supplier 61 type "4", 92 is supplier 62 type "4" and 93 is supplier 61
        // type "3". Bill 71 (supplier 61) has row 81 with attachments 1 and 2, and row 82 with
        // none.
        DataStore.load("{\"entities\": [{\"id\": \"bd_attachment\", \"fields\": {\"name\": \"text\"}},"
                + "{\"id\": \"bd_supplier\", \"fields\": {\"name\": \"text\"}}, {\"id\": \"src_project\", \"fields\": {\"name\": \"text\"}},"
                + "{\"id\": \"src_biddoctplf7\", \"fields\": {\"project\": \"long\", \"parentid\": \"long\", \"supplier\": \"long\","
                + " \"suppliertype\": \"text\", \"billtype\": \"text\", \"entrystatus\": \"text\", \"purlist\": \"long\","
                + " \"billdate\": \"datetime\", \"supplierip\": \"text\", \"turns\": \"text\", \"seq\": \"integer\", \"description\": \"text\","
                + " \"bidattach\": {\"type\": \"mulbasedata\", \"entity\": \"bd_attachment\"}}},"
                + "{\"id\": \"src_vie_attachment\", \"type\": \"bill\", \"fields\": {\"project\": {\"type\": \"basedata\", \"entity\": \"src_project\"},"
                + " \"supplierid\": {\"type\": \"basedata\", \"entity\": \"bd_supplier\"}},"
                + " \"entries\": {\"entryentity2\": {\"fields\": {\"description\": \"text\", \"purlistid\": \"long\","
                + " \"bidattach\": {\"type\": \"mulbasedata\", \"entity\": \"bd_attachment\"}}}}}],"
                + "\"rows\": {\"bd_attachment\": [{\"id\": 1, \"name\": \"技术标.pdf\"}, {\"id\": 2, \"name\": \"商务标.pdf\"}],"
                + "\"bd_supplier\": [{\"id\": 61}, {\"id\": 62}], \"src_project\": [{\"id\": 51}],"
                + "\"src_biddoctplf7\": [{\"id\": 91, \"project\": 51, \"supplier\": 61, \"billtype\": \"4\"},"
                + " {\"id\": 92, \"project\": 51, \"supplier\": 62, \"billtype\": \"4\"}, {\"id\": 93, \"project\": 51, \"supplier\": 61, \"billtype\": \"3\"}],"
                + "\"src_vie_attachment\": [{\"id\": 71, \"project\": 51, \"supplierid\": 61, \"entryentity2\": ["
                + " {\"description\": \"第一包\", \"purlistid\": 81, \"bidattach\": [1, 2]}, {\"description\": \"第二包\", \"purlistid\": 82}]}]}}");
    }

    /**
     * Builds a fresh context with the given success flag and bill 71 read from the store.
     */
    private PdsEnrollContext context(boolean succed) {
        PdsEnrollContext context = new PdsEnrollContext();
        context.setSucced(succed);
        context.setBillObj(DataStore.find("src_vie_attachment", 71L));
        return context;
    }

    @Test
    void successfulEnrolmentReplacesTheSuppliersDocumentsByTheRowsWithAttachments() {
        new PdsDetailBidDocUploadHandler().process(context(true));

        // Supplier 61's documents by id: 93 survives because its billtype is "3", 91 is gone, and
        // one new document exists because row 82 has no attachments.
        List<DynamicObject> docs = DataStore.select("src_biddoctplf7", new QFilter("supplier", "=", 61L).toArray(), "id");
        assertEquals(2, docs.size());
        assertEquals(93L, docs.get(0).getPkValue());
        DynamicObject doc = docs.get(1);
        assertTrue((Long) doc.getPkValue() > 93L);
        // Project and parentid are both 51. The remaining values are fixed by the handler, except
        // purlist and description, which come from row 81, and seq, which is 0 for the first row.
        assertEquals(Arrays.asList(51L, 51L, "bd_supplier", "4", "C", 81L, "127.0.0.1", "00", "第一包", 0),
                Arrays.asList(doc.get("project"), doc.get("parentid"), doc.get("suppliertype"), doc.get("billtype"),
                        doc.get("entrystatus"), doc.get("purlist"), doc.get("supplierip"), doc.get("turns"), doc.get("description"), doc.get("seq")));
        assertEquals(2, MultiBasedataUtils.getMultiBasedataObjs(doc.getDynamicObjectCollection("bidattach")).size());
        // Document 92 belongs to another supplier and is left alone.
        assertTrue(doc.get("billdate") != null && DataStore.find("src_biddoctplf7", 92L) != null);
    }

    @Test
    void nothingHappensWithoutSuccessAndAFailureIsRaisedAsABusinessException() {
        new PdsDetailBidDocUploadHandler().process(context(false));
        // All three original documents remain when the context is not successful.
        assertEquals(3, DataStore.select("src_biddoctplf7", null, null).size());

        PdsEnrollContext broken = context(true);
        // A supplier row in place of the attachment bill makes processing fail inside the handler.
        broken.setBillObj(DataStore.find("bd_supplier", 61L));
        KDBizException e = assertThrows(KDBizException.class, () -> new PdsDetailBidDocUploadHandler().process(broken));
        assertTrue(e.getMessage().contains("IllegalArgumentException"));
    }
}
