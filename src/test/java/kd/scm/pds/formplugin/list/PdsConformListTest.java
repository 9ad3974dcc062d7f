/*
 * Checks how the pds_conformbill list is narrowed by project membership when the app's
 * isbidderauth parameter is on. CF-1 points at project 51, whose members are users 1 and 3, and
 * CF-2 points at project 52, whose only member is user 2. Both tests expect the current user to be
 * 1.
 */
package kd.scm.pds.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DataStore;
import standin.FormRuntime;

class PdsConformListTest {

    @BeforeEach
    void load() {
        FormRuntime.reset();
        DataStore.load("{\"entities\": [{\"id\": \"src_project\", \"type\": \"bill\","
                + "\"entries\": {\"memberentry\": {\"fields\": {\"user\": \"long\"}}}}],"
                + "\"rows\": {\"src_project\": [{\"id\": 51, \"memberentry\": [{\"user\": 1}, {\"user\": 3}]},"
                + "{\"id\": 52, \"memberentry\": [{\"user\": 2}]}],"
                + "\"pds_conformbill\": [{\"billno\": \"CF-1\", \"srcbillid\": 51}, {\"billno\": \"CF-2\", \"srcbillid\": 52}]}}");
    }

    private static List<String> billnos() {
        return FormRuntime.list("pds_conformbill").getListRows().stream().map(row -> row.getString("billno"))
                .collect(Collectors.toList());
    }

    @Test
    void withBidderAuthUsersSeeOnlyBillsOfTheirProjects() {
        DataStore.load("{\"params\": {\"0DUM2+6E41IA\": {\"isbidderauth\": true}}}");

        // User 1 is a member of project 51 only, so CF-1 is the one bill listed.
        assertEquals(Arrays.asList("CF-1"), billnos());
    }

    @Test
    void specialUsersAndAnAppWithoutBidderAuthSeeEveryBill() {
        assertEquals(Arrays.asList("CF-1", "CF-2"), billnos());

        // This load adds to the rows from setup, since both bills are still found afterwards. A
        // pds_specialuser row for user 1 on pds_conformbill lifts the narrowing while the
        // parameter stays on.
        DataStore.load("{\"params\": {\"0DUM2+6E41IA\": {\"isbidderauth\": true}},"
                + "\"rows\": {\"pds_specialuser\": [{\"user\": 1, \"bizobject\": \"pds_conformbill\"}]}}");
        assertEquals(Arrays.asList("CF-1", "CF-2"), billnos());
    }
}
