/*
 * Runs the pds_compregbatch dialog, which registers one component for several business nodes at
 * once, against nodes 11 and 12 and an existing registration R1 for pds_compconfig on node 11.
 * register fills in the name, the business object and a comma-separated node list, then confirms.
 * The tests check that only unregistered nodes get a record, how numbers are made with and without
 * a code rule, and the refusal when every chosen node is already registered.
 */
package kd.scm.pds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsCompRegBatchPluginTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        DataStore.load("{\"rows\": {\"pds_biznode\": [{\"id\": 11, \"number\": \"01\"}, {\"id\": 12, \"number\": \"02\"}],"
                + "\"pds_compreg\": [{\"number\": \"R1\", \"bizobject\": \"pds_compconfig\", \"biznode\": 11}]}}");
    }

    /**
     * Returns the dialog after confirm so callers can read its log and whether it closed.
     */
    private static View register(String nodes) {
        View dialog = FormRuntime.open("pds_compregbatch", null, null);
        dialog.request(v -> {
            v.getModel().setValue("name", "报价");
            v.getModel().setValue("bizobject", "pds_compconfig");
            v.getModel().setValue("biznode", nodes);
        });
        dialog.invokeOperation("confirm");
        return dialog;
    }

    @Test
    void registersEachNodeNotYetRegisteredAndCloses() {
        // With this code rule for pds_compreg, the first generated number is expected to be
        // REG-0001.
        DataStore.load("{\"codeRules\": {\"pds_compreg\": \"REG-\"}}");

        View dialog = register("11,12");

        // Node 11 is already registered, so only node 12 gets a new row, with status C and enable
        // 1, and the message counts one.
        List<DynamicObject> added = DataStore.select("pds_compreg", new QFilter("biznode", "=", 12L).toArray(), null);
        assertEquals(1, added.size());
        assertEquals(Arrays.asList("REG-0001", "报价", "pds_compconfig", "C", "1"), Arrays.asList(added.get(0).getString("number"),
                added.get(0).getString("name"), added.get(0).getString("bizobject"), added.get(0).getString("status"),
                added.get(0).getString("enable")));
        assertTrue(dialog.log().contains("message: 新增成功1条。"));
        assertTrue(dialog.isClosed());
    }

    @Test
    void withoutCodeRuleEachNumberIsTheTimeAndItsPlace() {
        // A third node is added so that one confirm creates two registrations.
        DataStore.load("{\"rows\": {\"pds_biznode\": [{\"id\": 13, \"number\": \"03\"}]}}");

        register("12,13");

        String first = DataStore.select("pds_compreg", new QFilter("biznode", "=", 12L).toArray(), null).get(0).getString("number");
        String second = DataStore.select("pds_compreg", new QFilter("biznode", "=", 13L).toArray(), null).get(0).getString("number");
        // Without a code rule each number is a timestamp followed by the 1-based position of the
        // node in the selection: -1 for node 12 and -2 for node 13.
        assertTrue(first.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}-1"), first);
        assertTrue(second.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}-2"), second);
    }

    @Test
    void whenAllNodesAreRegisteredItSaysSoAndStaysOpen() {
        // Node 11 is already registered for pds_compconfig, so the dialog stays open and the store
        // keeps only R1.
        View dialog = register("11");

        assertTrue(dialog.log().contains("tip: 所选业务对象对应的节点都已经注册，请重新选择。"));
        assertFalse(dialog.isClosed());
        assertEquals(1, DataStore.select("pds_compreg", null, null).size());
    }
}
