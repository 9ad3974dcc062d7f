/*
 * Opens pds_conformbill after granting user 1 a permission on it, then checks the risk-tips entry
 * point both as a control click and as an operation. actions keeps only the client actions from
 * the view log. Either path must send setSlideBillFormId followed by showSlideBill for the monitor
 * form, with an empty monitorResultIds parameter that is also written to local storage.
 */
package kd.scm.pds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsConformTipsPluginTest {

    private View bill;

    @BeforeEach
    void openBill() {
        FormRuntime.reset();
        // The grant is made before FormRuntime.open so that it is in place when the bill loads.
        DataStore.grant(1L, "0DUM2+6E41IA", "pds_conformbill", "47150e89000000ac");
        bill = FormRuntime.open("pds_conformbill", null, null);
    }

    private List<String> actions() {
        // Filtering on the clientAction: prefix drops tips, messages and operation lines from the
        // log.
        return bill.log().stream().filter(l -> l.startsWith("clientAction: ")).collect(Collectors.toList());
    }

    @Test
    void clickOnRiskTipsOpensTheMonitorSlidePanel() {
        bill.click("risktips");

        List<String> actions = actions();
        assertEquals(2, actions.size());
        assertTrue(actions.get(0).startsWith("clientAction: setSlideBillFormId {"));
        assertTrue(actions.get(1).startsWith("clientAction: showSlideBill {"));
        assertTrue(actions.get(1).contains("\"formId\":\"kdtest_pbd_monitor_re_inh\""));
        // With no monitor results the id list is an empty string, both in the panel params and in
        // local storage.
        assertTrue(actions.get(1).contains("\"params\":{\"monitorResultIds\":\"\"}"));
        assertTrue(actions.get(1).contains("\"offsetInAllDC\":{\"top\":82}"));
        assertEquals("", bill.getLocalStorage().get("monitorResultIds"));
    }

    @Test
    void riskTipsOperationOpensTheSamePanelAndIsNotCancelled() {
        bill.invokeOperation("risktips");

        assertEquals(2, actions().size());
        assertTrue(actions().get(0).contains("\"direction\":\"right\""));
        // The operation must end as success, so opening the panel does not cancel it.
        assertTrue(bill.log().contains("operation risktips: success"));
        assertTrue(bill.getLocalStorage().containsKey("monitorResultIds"));
    }
}
