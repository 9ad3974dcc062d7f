// Stand-in for the form platform's permission service; it grants only what the runner or a test loaded: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper.permission;

import standin.DataStore;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return DataStore.hasGrant(userId, appId, entityNum, permItemId);
    }
}
