/*
 * Checks the group tree of standard tree lists: which pds_biznode groups show and in what order,
 * whether the new, edit and delete node buttons show, and how clicking a group narrows the rows.
 * Groups 11 (02) and 12 (01) are enabled and visible, 13 is disabled and 14 is hidden. Flow
 * configs F1 and F2 use groups 11 and 14.
 */
package kd.scm.pds.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsStandardTreeListPluginTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        DataStore.load("{\"rows\": {\"pds_biznode\": ["
                + "{\"id\": 11, \"number\": \"02\", \"name\": \"b\", \"enable\": \"1\", \"ishidden\": false},"
                + "{\"id\": 12, \"number\": \"01\", \"name\": \"a\", \"enable\": \"1\", \"ishidden\": false},"
                + "{\"id\": 13, \"number\": \"03\", \"name\": \"c\", \"enable\": \"0\", \"ishidden\": false},"
                + "{\"id\": 14, \"number\": \"04\", \"name\": \"d\", \"enable\": \"1\", \"ishidden\": true}],"
                + "\"pds_flowconfig\": [{\"number\": \"F1\", \"biznode\": 11}, {\"number\": \"F2\", \"biznode\": 14}],"
                + "\"pds_indextype\": [{\"id\": 31, \"number\": \"T1\", \"enable\": \"1\", \"basetype\": \"3\"},"
                + "{\"id\": 32, \"number\": \"T2\", \"enable\": \"1\", \"basetype\": \"7\"}]}}");
    }

    private static List<String> tree(View view) {
        return view.getTreeNodes().stream().map(node -> node.getString("number")).collect(Collectors.toList());
    }

    @Test
    void treeKeepsEnabledVisibleGroupsInConfiguredOrderWithNodeButtons() {
        View list = FormRuntime.list("pds_compconfig");

        // Groups 13 and 14 drop out, and the remaining two follow number order, 01 before 02, not
        // their load order.
        assertEquals(Arrays.asList("01", "02"), tree(list));
        assertTrue(list.isVisible("btnnew") && list.isVisible("btnedit") && list.isVisible("btndel"));
    }

    @Test
    void configuredFilterClassNarrowsTheTreeToGroupsInUse() {
        View list = FormRuntime.list("pds_flowconfig");

        // Only groups that some flow config uses count, which are 11 and 14. Hidden 14 drops out,
        // and clicking 11 lists F1 alone.
        assertEquals(Collections.singletonList("02"), tree(list));
        assertFalse(list.isVisible("btnnew"));
        list.treeNodeClick(11L);
        assertEquals(1, list.getListRows().size());
    }

    @Test
    void indexTreeKeepsTheBaseTypesOfTheSchemeType() {
        // With no schemetype only T1, base type 3, is kept; schemetype 2 keeps only T2, base type
        // 7.
        assertEquals(Collections.singletonList("T1"), tree(FormRuntime.list("pds_index")));
        assertEquals(Collections.singletonList("T2"),
                tree(FormRuntime.list("pds_index", Collections.singletonMap("schemetype", "2"))));
    }

    @Test
    void withoutConfigOnlyEnabledGroupsShowAndNodeButtonsHide() {
        // Once the pds_extfilter row numbered pds_compconfig is gone, hidden group 04 comes back,
        // disabled 03 stays out, and the node buttons hide.
        DataStore.delete("pds_extfilter", new QFilter("number", "=", "pds_compconfig").toArray());

        View list = FormRuntime.list("pds_compconfig");

        assertEquals(Arrays.asList("01", "02", "04"), tree(list));
        assertFalse(list.isVisible("btnnew"));
    }
}
