// Stand-in for the form platform's confirm callback: the callback id and the plug-in class a confirm box answers: a plain in-memory version, not the platform itself.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String className;

    /** A listener without a plug-in: every plug-in of the view gets the callback. */
    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
        this.className = null;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
