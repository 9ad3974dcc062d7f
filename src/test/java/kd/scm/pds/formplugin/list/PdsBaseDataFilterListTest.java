/*
 * Checks that the pds_compconfig list drops rows whose ishidden is true. C2 goes, while C1 with
 * false and C3 with the string "0" both stay in their stored order, so a string zero must be read
 * as not hidden.
 */
package kd.scm.pds.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.FormRuntime;

class PdsBaseDataFilterListTest {

    @Test
    void listShowsOnlyRowsThatAreNotHidden() {
        FormRuntime.reset();
        DataStore.load("{\"rows\": {\"pds_compconfig\": ["
                + "{\"number\": \"C1\", \"ishidden\": false},"
                + "{\"number\": \"C2\", \"ishidden\": true},"
                + "{\"number\": \"C3\", \"ishidden\": \"0\"}]}}");

        List<String> numbers = FormRuntime.list("pds_compconfig").getListRows().stream()
                .map(row -> row.getString("number")).collect(Collectors.toList());

        assertEquals(Arrays.asList("C1", "C3"), numbers);
    }
}
