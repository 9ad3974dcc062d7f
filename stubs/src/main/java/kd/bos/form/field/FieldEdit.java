// Stand-in for the form platform's field editor: a plain in-memory version, not the platform itself.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Must-input is shown to the user; the stand-in records it in the view's log. */
    public void setMustInput(boolean mustInput) {
        ((standin.View) getView()).setMustInput(getKey(), mustInput);
    }

    public void setCaption(LocaleString caption) {
        ((standin.View) getView()).log("caption: " + getKey() + " = " + caption);
    }
}
