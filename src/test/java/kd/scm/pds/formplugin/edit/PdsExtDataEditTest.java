/*
 * Runs the extension data form against a small store. A new record opened with a group_id custom
 * parameter takes its org, group and isv from that store. The group then decides which fields are
 * required or shown. A preset record hides the source bill field. Each test starts from
 * FormRuntime.reset() and a fresh load, so records opened in one test never leak into another.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsExtDataEditTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        // The store holds org 100, an isv parameter of kdtest, group 71 numbered C0104, group 72
        // numbered C0222, and a system preset row 81 in group 71. The tests below rely on exactly
        // these ids.
        DataStore.load("{\"org\": 100, \"params\": {\"0DUM2+6E41IA\": {\"isv\": \"kdtest\"}},"
                + "\"rows\": {\"pds_extdatagroup\": [{\"id\": 71, \"number\": \"C0104\"}, {\"id\": 72, \"number\": \"C0222\"}],"
                + "\"pds_extdata\": [{\"id\": 81, \"group\": 71, \"issyspreset\": true}]}}");
    }

    @Test
    void newRecordTakesOrgGroupAndIsvAndUserDataOfGroupC0104NeedsASourceBill() {
        // Passing group_id 71 as a custom parameter is what puts the new record into group C0104.
        // Without it the group assertions below have nothing to match.
        View view = FormRuntime.open("pds_extdata", null, Collections.singletonMap("group_id", 71L));

        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(Arrays.asList(100L, 71L, "kdtest"), Arrays.asList(data.get("org"), data.getDynamicObject("group").getPkValue(),
                data.get("isv")));
        assertTrue(view.isMustInput("operatekey") && view.isMustInput("srcbillid") && view.isVisible("srcbillid"));
        assertFalse(view.isEnabled("isselloff"));
    }

    @Test
    void presetDataHidesTheSourceBillAndOtherGroupsTheirOwnField() {
        View preset = FormRuntime.open("pds_extdata", 81L, null);
        // Row 81 is preset, so even though it belongs to group 71, the source bill field is
        // neither required nor visible.
        assertFalse(preset.isMustInput("srcbillid") || preset.isVisible("srcbillid"));

        // Group 72 (C0222) swaps the requirement: filetype becomes mandatory and operatekey is
        // released.
        View file = FormRuntime.open("pds_extdata", null, Collections.singletonMap("group_id", 72L));
        assertTrue(file.isMustInput("filetype"));
        assertFalse(file.isMustInput("operatekey"));
    }
}
