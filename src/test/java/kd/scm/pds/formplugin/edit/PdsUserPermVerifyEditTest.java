/*
 * Checks that pds_conformbill opens only for a user granted the permission set up before each
 * test, and that an open whose custom parameters carry SOURCE=WF skips the check. Only user 1 is
 * granted, and the tests that expect a refusal or the workflow bypass switch to user 2.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import standin.DataStore;
import standin.FormRuntime;
import standin.View;

class PdsUserPermVerifyEditTest {

    @BeforeEach
    void grantUserOne() {
        FormRuntime.reset();
        DataStore.grant(1L, "0DUM2+6E41IA", "pds_conformbill", "47150e89000000ac");
    }

    @Test
    void userWithoutQueryPermissionIsRefused() {
        // Without a grant, the open must log exactly one refusal carrying the query-permission
        // message and leave no form on top.
        RequestContext.get().setCurrUserId(2L);

        View view = FormRuntime.open("pds_conformbill", null, null);

        assertEquals(Collections.singletonList("refused: 您没有符合性审查单单据的查询权限。"), view.log());
        assertNull(FormRuntime.top());
    }

    @Test
    void userWithQueryPermissionOpensTheBill() {
        View view = FormRuntime.open("pds_conformbill", null, null);

        assertSame(view, FormRuntime.top());
        assertFalse(view.log().stream().anyMatch(l -> l.startsWith("refused")));
    }

    @Test
    void billOpenedFromWorkflowSkipsTheCheck() {
        RequestContext.get().setCurrUserId(2L);

        View view = FormRuntime.open("pds_conformbill", null, Collections.singletonMap("SOURCE", "WF"));

        assertSame(view, FormRuntime.top());
    }
}
