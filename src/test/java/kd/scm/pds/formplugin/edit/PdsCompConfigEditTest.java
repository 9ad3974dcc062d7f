/*
 * Tests the component configuration form on record 71. The operate combo lists the operations of
 * the chosen business node, and choosing a node also sets that node's component. The reloadfield
 * button rebuilds the field rows from the component while keeping settings already made for known
 * fields. Clearing the component removes every field row.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormRuntime;
import standin.View;

class PdsCompConfigEditTest {

    private View config;

    @BeforeEach
    void open() {
        ComponentData.load();
        config = FormRuntime.open("pds_compconfig", 71L, null);
    }

    /**
     * Collects the fieldid of each entry row in order, so whole lists can be compared.
     */
    private List<Object> fieldIds() {
        return config.getModel().getEntryEntity("entryentity").stream().map(row -> row.get("fieldid")).collect(Collectors.toList());
    }

    @Test
    void operationsComeFromTheNodeAndTheComponentFollowsTheNode() {
        // The starting node offers only save. Node 12 offers save and submit and brings component
        // 43.
        assertEquals(Arrays.asList("save"), config.getComboItems("operate").stream().map(i -> i.getValue()).collect(Collectors.toList()));

        config.request(v -> v.getModel().setValue("biznode", 12L));

        assertEquals(Arrays.asList("save", "submit"), config.getComboItems("operate").stream().map(i -> i.getValue())
                .collect(Collectors.toList()));
        assertEquals(43L, ((DynamicObject) config.getModel().getValue("component")).getPkValue());
    }

    @Test
    void reloadRebuildsTheFieldsAndKeepsTheSettingsOfKnownFields() {
        config.itemClick("tbmain", "reloadfield");

        // Header fields come first, then the component's own fields, then entry fields prefixed
        // with "entryentity.". Index 8 is qualification, whose display name and must-input flag
        // survive the reload. Row 0, billid, stays hidden.
        assertEquals(Arrays.asList("billid", "ispurlistcomp", "compconfigid", "comppageconfig", "origin", "pentitykey",
                "pbillstatus", "pbizstatus", "qualification", "remark", "entryentity.certificate", "entryentity.qty"), fieldIds());
        DynamicObject qualification = config.getModel().getEntryEntity("entryentity").get(8);
        assertEquals(Arrays.asList("资格条件要求", true, false), Arrays.asList(qualification.get("displayname"),
                qualification.get("ismustinput"), config.getModel().getEntryEntity("entryentity").get(0).get("isvisible")));

        config.request(v -> v.getModel().setValue("component", null));
        assertEquals(0, fieldIds().size());
    }
}
