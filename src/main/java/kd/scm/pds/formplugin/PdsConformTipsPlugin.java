/*
 * Opens a slide-in form on the right of the page when the user triggers risktips, either as a form
 * operation or as a click on the risktips control that registerListener subscribes to. Both paths
 * build the same action parameters, send the setSlideBillFormId and showSlideBill actions to the
 * client through IClientViewProxy, and write the monitorResultIds key to client local storage. Any
 * other operation or control key does nothing.
 */
package kd.scm.pds.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PdsConformTipsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Without this subscription, click is not called for the risktips control.
        super.registerListener(e);

        this.addClickListeners("risktips");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "risktips":
                // Both client actions share one parameter map and are added in this order: the
                // form id action first, then the show action.
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                Map<String, Object> actionParam = new HashMap(8);
                actionParam.put("formId", "kdtest_pbd_monitor_re_inh");
                Map<String, Object> params = new HashMap();
                params.put("monitorResultIds", "");
                actionParam.put("params", params);
                actionParam.put("visualStyle", "newDesign");
                actionParam.put("direction", "right");
                Map<String, Object> offset = new HashMap();
                // The top offset of 82 pixels matches the 82px subtracted from the height in the
                // style below, so the slide fills the rest of the page height below that offset.
                offset.put("top", 82);
                actionParam.put("offsetInAllDC", offset);
                Map<String, Object> style = new HashMap();
                style.put("borderRadius", "2px");
                style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
                style.put("height", "calc(100% - 82px)");
                actionParam.put("style", style);
                proxy.addAction("setSlideBillFormId", actionParam);
                proxy.addAction("showSlideBill", actionParam);
                // The key passed in the form parameters is also written to client local storage
                // with the same value.
                proxy.setClientLocalStorage("monitorResultIds", "");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the risktips key acts here, and it builds the same slide parameters as the risktips
        // operation above.
        String key = ((Control) evt.getSource()).getKey();
        if ("risktips".equals(key)) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> actionParam = new HashMap(8);
            actionParam.put("formId", "kdtest_pbd_monitor_re_inh");
            Map<String, Object> params = new HashMap();
            params.put("monitorResultIds", "");
            actionParam.put("params", params);
            actionParam.put("visualStyle", "newDesign");
            actionParam.put("direction", "right");
            Map<String, Object> offset = new HashMap();
            offset.put("top", 82);
            actionParam.put("offsetInAllDC", offset);
            Map<String, Object> style = new HashMap();
            style.put("borderRadius", "2px");
            style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
            style.put("height", "calc(100% - 82px)");
            actionParam.put("style", style);
            proxy.addAction("setSlideBillFormId", actionParam);
            proxy.addAction("showSlideBill", actionParam);
            proxy.setClientLocalStorage("monitorResultIds", "");
        }

    }
}
