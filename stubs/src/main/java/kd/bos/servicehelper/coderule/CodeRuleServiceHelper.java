// Stand-in for the form platform's code-rule service: an entity's rule is a prefix that the runner or a test
// loads, followed by a running number; no rule gives null: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return DataStore.nextCodeRuleNumber(entityNumber);
    }
}
