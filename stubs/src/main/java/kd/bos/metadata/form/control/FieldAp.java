// Stand-in for the form platform's field control in a form layout: a plain in-memory version, not the platform itself.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    public FieldAp(String key, String name) {
        super(key, name);
    }
}
