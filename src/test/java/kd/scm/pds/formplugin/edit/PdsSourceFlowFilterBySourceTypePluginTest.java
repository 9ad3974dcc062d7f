/*
 * Runs the source flow configuration form, where sourcing methods (pds_sourcetype) narrow the
 * sourcing types (pds_srctype) that can be picked. The header fields include and exclude. Each
 * entry row pairs one method with one type. Changing a method clears the values that depend on it.
 * Every picker is filtered by the values chosen above it, and save refuses a value that is both
 * included and excluded.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsSourceFlowFilterBySourceTypePluginTest {

    private View view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        // Type 91 belongs to method 81, and types 92 and 93 belong to method 82. The filters below
        // are computed from this mapping.
        DataStore.load("{\"rows\": {\"pds_sourcetype\": [{\"id\": 81, \"number\": \"ST1\"}, {\"id\": 82, \"number\": \"ST2\"}],"
                + "\"pds_srctype\": [{\"id\": 91, \"number\": \"S1\", \"sourcetype\": 81},"
                + "{\"id\": 92, \"number\": \"S2\", \"sourcetype\": 82}, {\"id\": 93, \"number\": \"S3\", \"sourcetype\": 82}]}}");
        view = FormRuntime.open("pds_flowconfig", null, null);
        // Setup puts methods 81 and 82 and types 91 and 92 in the header, plus one entry row with
        // method 82 and type 93.
        view.request(v -> {
            v.getModel().setValue("sourcetype", "81,82");
            v.getModel().setValue("srctype", "91,92");
            v.getModel().createNewEntryRow("entryentity");
            v.getModel().setValue("entrysourcetype", 82L, 0);
            v.getModel().setValue("entrysrctype", 93L, 0);
        });
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void changingTheMethodClearsItsDependants() {
        // Narrowing the methods to 81 alone clears the header types and both fields of the entry
        // row, even though 91 would still fit 81.
        view.request(v -> v.getModel().setValue("sourcetype", 81L));

        DynamicObject data = view.getModel().getDataEntity();
        assertTrue(data.getDynamicObjectCollection("srctype").isEmpty());
        assertEquals(Arrays.asList(null, null), Arrays.asList(data.getDynamicObjectCollection("entryentity").get(0).get("entrysourcetype"),
                data.getDynamicObjectCollection("entryentity").get(0).get("entrysrctype")));
    }

    @Test
    void typeChoicesAreLimitedToTheChosenMethods() {
        view.request(v -> v.getModel().setValue("sourcetype2", 82L));

        // Both header methods are chosen, so srctype offers all three types. srctype2 follows
        // sourcetype2 (82), which gives 92 and 93. The entry method picker offers the header
        // methods 81 and 82. The entry type picker needs both the row's method 82 (92, 93) and the
        // header types (91, 92), which leaves only 92.
        assertEquals(Arrays.asList(91L, 92L, 93L), pks(view.f7("srctype", -1)));
        assertEquals(Arrays.asList(92L, 93L), pks(view.f7("srctype2", -1)));
        assertEquals(Arrays.asList(81L, 82L), pks(view.f7("entrysourcetype", 0)));
        assertEquals(Arrays.asList(92L), pks(view.f7("entrysrctype", 0)));
    }

    @Test
    void saveIsRefusedWhenAValueIsAlsoExcluded() {
        view.request(v -> {
            // 82 is already included in sourcetype and 91 in srctype, so both exclusions overlap.
            v.getModel().setValue("sourcetype2", "82");
            v.getModel().setValue("srctype2", "91");
        });

        assertFalse(view.invokeOperation("save").isSuccess());
        // Both overlaps are reported in one tip, each line ending with a newline, method first and
        // then type.
        assertTrue(view.log().contains("tip: 符合的“寻源方式”，不能在排除的“寻源方式”中。\n符合的“寻源流程”，不能在排除的“寻源流程”中。\n"));
    }
}
