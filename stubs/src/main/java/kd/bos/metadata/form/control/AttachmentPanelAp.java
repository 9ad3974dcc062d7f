// Stand-in for the form platform's attachment panel in a form layout: a plain in-memory version, not the platform itself.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {

    public AttachmentPanelAp(String key, String name) {
        super(key, name);
    }
}
