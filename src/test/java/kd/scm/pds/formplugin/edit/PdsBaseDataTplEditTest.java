/*
 * Opens pds_basedatatpl and pds_supplierpick as new forms, fills two match fields and saves, then
 * checks that the stored row carries the isv from the system parameter and a matchfield count of
 * 2.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsBaseDataTplEditTest {

    @Test
    void openSetsTheIsvAndSaveCountsTheFilledMatchFields() {
        FormRuntime.reset();
        // The params entry supplies the isv expected after save. Row 81 of pds_sourcetype lets the
        // sourcetype value below refer to an existing record.
        DataStore.load("{\"params\": {\"0DUM2+6E41IA\": {\"isv\": \"kdtest\"}},"
                + "\"rows\": {\"pds_sourcetype\": [{\"id\": 81, \"number\": \"ST1\"}]}}");

        for (String form : new String[] {"pds_basedatatpl", "pds_supplierpick"}) {
            View view = FormRuntime.open(form, null, null);
            // Exactly two match fields, sourcetype and purorg, are filled, which is why matchfield
            // must equal 2.
            view.request(v -> {
                v.getModel().setValue("sourcetype", 81L);
                v.getModel().setValue("purorg", 5L);
            });
            view.invokeOperation("save");

            // The pk comes from the saved entity and is used to read the stored row back from
            // DataStore.
            Object pk = view.getModel().getDataEntity().getPkValue();
            assertEquals("kdtest", DataStore.find(form, pk).getString("isv"));
            assertEquals(2, DataStore.find(form, pk).get("matchfield"));
        }
    }
}
