/*
 * Exercises the pds_tplset dialog, which picks one component for a src_project bill and rewrites
 * the bill's template entry. openDialog defines src_project with a tplentry of template and
 * component rows, plus a pds_comp_price entity. It loads bill 51, opens it, and then opens the
 * dialog with entitykey and billid. The tests check the listed components, the message for an
 * empty selection, the rewrite and clean-up on confirm, and the refusal for a bill without a
 * template.
 */
package kd.scm.pds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsTplSetPluginTest {

    private View dialog;

    @BeforeEach
    void openDialog() {
        FormRuntime.reset();
        // Bill 51 uses template 21 at node 11. Its first tplentry row holds component 41 for
        // pds_comp_price, and its second points at template 22 with srctplid "21"; price row 61
        // belongs to bill 51.
        DataStore.load("{\"entities\": [{\"id\": \"src_project\", \"type\": \"bill\", \"fields\": {\"billstatus\": \"combo\","
                + "\"srcbillid\": \"text\", \"template\": {\"type\": \"basedata\", \"entity\": \"pds_tplconfig\"},"
                + "\"currentnode\": {\"type\": \"basedata\", \"entity\": \"pds_biznode\"}},"
                + "\"entries\": {\"tplentry\": {\"fields\": {\"tmp_template\": {\"type\": \"basedata\", \"entity\": \"pds_tplconfig\"},"
                + "\"tmp_component\": {\"type\": \"basedata\", \"entity\": \"pds_compreg\"}, \"tmp_bizobject\": \"text\", \"srctplid\": \"text\"}}}},"
                + "{\"id\": \"pds_comp_price\", \"fields\": {\"billid\": \"long\", \"ispurlistcomp\": \"boolean\"}}],"
                + "\"rows\": {\"pds_biznode\": [{\"id\": 11, \"number\": \"01\", \"bizobject\": \"src_project\"}],"
                + "\"pds_tplconfig\": [{\"id\": 21, \"number\": \"TPL1\"}, {\"id\": 22, \"number\": \"TPL2\"}],"
                + "\"pds_compreg\": [{\"id\": 42, \"number\": \"R2\", \"bizobject\": \"pds_compconfig\"},"
                + "{\"id\": 41, \"number\": \"R1\", \"bizobject\": \"pds_comp_price\"}],"
                + "\"src_project\": [{\"id\": 51, \"template\": 21, \"currentnode\": 11, \"tplentry\": ["
                + "{\"tmp_template\": 21, \"tmp_component\": 41, \"tmp_bizobject\": \"pds_comp_price\"},"
                + "{\"tmp_template\": 22, \"srctplid\": \"21\"}]}],"
                + "\"pds_comp_price\": [{\"id\": 61, \"billid\": 51}]}}");
        FormRuntime.open("src_project", 51L, null);
        Map<String, Object> params = new HashMap<>();
        params.put("entitykey", "src_project");
        // billid is passed as a string, not a long.
        params.put("billid", "51");
        dialog = FormRuntime.openDialog("pds_tplset", params);
    }

    @Test
    void opensWithTheRegisteredComponents() {
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("entryentity");

        // Rows come sorted by component id, 41 then 42, although the store lists 42 first.
        assertEquals(Arrays.asList(41L, 42L), Arrays.asList(rows.get(0).getDynamicObject("component").getPkValue(),
                rows.get(1).getDynamicObject("component").getPkValue()));
    }

    @Test
    void confirmWithoutSelectionAsksForARow() {
        dialog.invokeOperation("confirm");

        assertTrue(dialog.log().contains("message: 请选择一条数据。"));
        assertFalse(dialog.isClosed());
    }

    @Test
    void confirmRewritesTheTemplateEntryDeletesReplacedDataAndReturnsTheIds() {
        // Row index 1 is component 42, the pds_compconfig registration, as the ordering test above
        // shows.
        dialog.selectRows("entryentity", 1);

        dialog.invokeOperation("confirm");

        // After confirm, both earlier entry rows are gone and a single row at seq 1 holds
        // component 42 and its business object.
        DynamicObjectCollection tplentry = DataStore.find("src_project", 51L).getDynamicObjectCollection("tplentry");
        assertEquals(1, tplentry.size());
        DynamicObject row = tplentry.get(0);
        assertEquals(Arrays.asList(1, 42L, "pds_compconfig"), Arrays.asList(row.get("seq"),
                row.getDynamicObject("tmp_component").getPkValue(), row.getString("tmp_bizobject")));
        // Price row 61 came from the replaced pds_comp_price component of bill 51, so confirm
        // deletes it.
        assertNull(DataStore.find("pds_comp_price", 61L));
        // The return data maps componentId to a list holding the chosen id.
        assertEquals(Collections.singletonMap("componentId", Collections.singletonList(42L)), dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void confirmOnABillWithoutTemplateSaysSoAndStaysOpen() {
        // Bill 52 has no template, so confirm is refused even with a row selected; nothing is
        // returned and the dialog stays open.
        DataStore.load("{\"rows\": {\"src_project\": [{\"id\": 52}]}}");
        FormRuntime.open("src_project", 52L, null);
        Map<String, Object> params = new HashMap<>();
        params.put("entitykey", "src_project");
        params.put("billid", "52");
        View other = FormRuntime.openDialog("pds_tplset", params);
        other.selectRows("entryentity", 1);

        other.invokeOperation("confirm");

        assertTrue(other.log().contains("message: 模板为空，无法选择组件。"));
        assertNull(other.getReturnData());
        assertFalse(other.isClosed());
    }
}
