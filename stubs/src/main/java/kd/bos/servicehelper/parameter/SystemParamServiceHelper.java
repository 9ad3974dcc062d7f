// Stand-in for the form platform's application parameter service: the values are those the runner or a test
// loads: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper.parameter;

import standin.DataStore;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String paramKey) {
        return DataStore.getAppParameter(appId, paramKey);
    }
}
