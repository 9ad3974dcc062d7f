/*
 * Runs the spread configuration form on stored record 91. The field name combo follows the chosen
 * business object. Picking a field fills that entry row's data type and, for base data, its
 * entity. Clicking the formula control gives it the object's fields, where entry fields are
 * prefixed with the entry key. The entries are only filled after bizobject has been set, so the
 * order of the two requests matters.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormRuntime;
import standin.View;

class PdsSpreadConfigEditTest {

    private View config;

    @BeforeEach
    void open() {
        // SpreadData.load() runs before every test, and record 91 is reopened each time, so edits
        // made in one test are not seen by the next.
        SpreadData.load();
        config = FormRuntime.open("pds_spreadconfig", 91L, null);
    }

    @Test
    void fieldListFollowsTheObjectAndAPickedFieldFillsItsType() {
        assertTrue(config.getComboItems("fieldname").stream().anyMatch(i -> "material".equals(i.getValue())));

        config.request(v -> v.getModel().setValue("bizobject", "src_purlist"));
        // fieldname is set in a separate request after bizobject, so the combo already offers
        // src_purlist's fields.
        config.request(v -> v.getModel().setValue("fieldname", "project", 0));

        // The base data field project gets data type 8 and entity src_project. The text field
        // billno then gets 0, and the type is replaced rather than kept.
        assertEquals(Arrays.asList("8", "src_project"), Arrays.asList(config.getModel().getValue("datatype", 0),
                config.getModel().getValue("basedataentity", 0)));
        config.request(v -> v.getModel().setValue("fieldname", "billno", 0));
        assertEquals("0", config.getModel().getValue("datatype", 0));
    }

    @SuppressWarnings("unchecked")
    @Test
    void formulaControlOffersTheObjectsFields() {
        // The fields list only appears in the control's data after the click.
        config.click("calcformula");

        // The control data is a map whose fields entry is a list of maps, each with a key.
        List<Object> keys = ((List<Map<String, String>>) ((Map<String, Object>) config.getControlData("calcformula")).get("fields"))
                .stream().map(f -> f.get("key")).collect(Collectors.toList());
        // Header fields come first with bare names. Entry fields follow as entryentity. plus the
        // field name, in declared order.
        assertEquals(Arrays.asList("billno", "project", "entryentity.material", "entryentity.entrystatus",
                "entryentity.scorerscored", "entryentity.value"), keys);
    }
}
