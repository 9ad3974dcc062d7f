package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Runtime;
import standin.View;

class PdsCompColseAutoAddRowlEditTest {

    @Test
    void openingTheFormSwitchesOffAutoAddRowBySettingRowDataByNumber() {
        Runtime.reset();
        View view = Runtime.open("pds_compdetail", null, null);

        assertEquals("false", view.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
    }
}
