/*
 * Stops a bill form from opening unless the current user holds the required permission on it,
 * reading all inputs from the form show parameters. Forms opened from workflow skip the check.
 */
package kd.scm.pds.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 单据权限校验插件。
 *
 */

public class PdsUserPermVerifyEdit extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        /*
         * 校验用户是否对单据具有查询权限
         * 来源为工作流（WF）时不拦截权限
         */
        String source = (String) e.getFormShowParameter().getCustomParam("SOURCE");
        // A SOURCE custom parameter of WF returns at once with no check; any other value, or none,
        // goes on to the check.
        if ("WF".equals(source)) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        // The app id is fixed, so every form is checked against the same app.
        String appId = "0DUM2+6E41IA";
        String entityNum = e.getFormShowParameter().getFormId();
        String permissionItem = e.getFormShowParameter().getPermissionItemId();
        if (StringUtils.isBlank(permissionItem)) {
            // When the show parameter carries no permission item, a fixed default item is checked
            // instead.
            permissionItem = "47150e89000000ac";
        }
        String entityName = e.getFormShowParameter().getFormName();
        boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(userId,
                appId, entityNum, permissionItem);
        if (!hasSpecificPerm) {
            // Cancelling blocks the form, and the message fills the form's display name into %s.
            e.setCancel(true);
            e.setCancelMessage(String.format(ResManager.loadKDString("您没有%s单据的查询权限。",
                    "PdsUserPermVerifyEdit_0", "scm-pds-formplugin", new Object[0]),entityName));
        }
    }
}
