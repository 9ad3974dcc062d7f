/*
 * Tests the conformity risk check on src_project. A scheme for submit runs two check items; when
 * they fail, submit is refused, riskap is shown, a tip lists the failures, and viewconform opens
 * the stored pds_conformbill. Operations without a scheme pass. Opening the result needs the
 * permission granted through DataStore.grant, and without it the result form is refused. The
 * metadata attaches PdsConformRiskEdit to the project.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsConformRiskEditTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        // Check 31 reads parameter 33 (bondamount) and has no expected value, so it fails while
        // bondamount is empty. Check 32 reads 34 (srcmode) and expects "1", but the project holds
        // "2". Both fail at first, giving ispass [false, false].
        DataStore.load("{\"entities\": [{\"id\": \"pbd_check_item\", \"type\": \"base\", \"fields\": {\"name\": \"text\"}},"
                + "{\"id\": \"src_project\", \"type\": \"bill\", \"fields\": {\"billstatus\": \"combo\","
                + " \"bondamount\": {\"type\": \"decimal\", \"name\": \"保证金\"}, \"srcmode\": {\"type\": \"combo\", \"name\": \"寻源方式\"}},"
                + " \"controls\": {\"riskap\": \"button\", \"viewconform\": \"button\"},"
                + " \"operations\": {\"submit\": \"submit\", \"audit\": \"audit\"},"
                + " \"plugins\": [\"kd.scm.pds.formplugin.edit.PdsConformRiskEdit\"]}],"
                + "\"rows\": {\"pbd_check_item\": [{\"id\": 31, \"name\": \"保证金检查\"}, {\"id\": 32, \"name\": \"寻源方式检查\"}],"
                + "\"pds_extdata\": [{\"id\": 33, \"number\": \"bondamount\"}, {\"id\": 34, \"number\": \"srcmode\"}],"
                + "\"pds_conformscheme\": [{\"bizobject\": \"src_project\", \"operation\": \"submit\", \"entryentity\": ["
                + " {\"checkitem\": 31, \"subentryentity\": [{\"parameter\": 33}]},"
                + " {\"checkitem\": 32, \"subentryentity\": [{\"parameter\": 34, \"paramvalue\": \"1\"}]}]}],"
                + "\"src_project\": [{\"id\": 51, \"billstatus\": \"A\", \"srcmode\": \"2\"}]}}");
    }

    @Test
    void failingCheckRefusesSubmitShowsRiskApprovalAndTheResult() {
        // Grants the permission for pds_conformbill that the second test leaves out.
        DataStore.grant(1L, "0DUM2+6E41IA", "pds_conformbill", "47150e89000000ac");
        View bill = FormRuntime.open("src_project", 51L, null);

        assertFalse(bill.invokeOperation("submit").isSuccess());
        assertTrue(bill.isVisible("riskap"));
        assertTrue(bill.log().contains("tip: 符合性检查未通过：保证金未填写。寻源方式应为1。"));

        bill.click("viewconform");
        // top() is the result form opened by the click.
        View result = FormRuntime.top();
        assertEquals("pds_conformbill", result.getEntityId());
        DynamicObject conform = result.getModel().getDataEntity();
        assertEquals(51L, conform.get("srcbillid"));
        assertEquals("[false, false]", conform.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBoolean("ispass")).collect(java.util.stream.Collectors.toList()).toString());
        result.close();

        // bondamount 5000 and srcmode "1" satisfy both checks, so the next submit passes.
        bill.request(v -> {
            v.getModel().setValue("bondamount", 5000);
            v.getModel().setValue("srcmode", "1");
        });
        assertTrue(bill.invokeOperation("submit").isSuccess());
        // After one failed and one passing submit, exactly one result bill exists.
        assertEquals(1, DataStore.select("pds_conformbill", null, null).size());

        // A dialog opened without a pk keeps riskap hidden.
        View embedded = FormRuntime.openDialog("src_project", null);
        assertFalse(embedded.isVisible("riskap"));
    }

    @Test
    void operationsWithoutSchemePassAndTheResultNeedsTheQueryPermission() {
        View bill = FormRuntime.open("src_project", 51L, null);

        // audit has no scheme, so it passes unchecked.
        assertTrue(bill.invokeOperation("audit").isSuccess());
        bill.click("viewconform");
        // The second view seen is the refused result form, whose first log line starts with
        // "refused: ". Focus stays on the bill.
        assertTrue(FormRuntime.seen().get(1).log().get(0).startsWith("refused: "));
        assertEquals(bill, FormRuntime.top());
    }
}
