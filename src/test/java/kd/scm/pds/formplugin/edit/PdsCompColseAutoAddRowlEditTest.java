/*
 * Checks that opening pds_compdetail writes "false" into the page cache under
 * BOS.setRowDataByNumberAutoAddRow, which switches off automatic row adding.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.FormRuntime;
import standin.View;

class PdsCompColseAutoAddRowlEditTest {

    @Test
    void openingTheFormSwitchesOffAutoAddRowBySettingRowDataByNumber() {
        FormRuntime.reset();
        View view = FormRuntime.open("pds_compdetail", null, null);

        assertEquals("false", view.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
    }
}
