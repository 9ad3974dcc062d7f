// Stand-in for the form platform's rich text editor; its text is kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class RichTextEditor extends Control {

    public RichTextEditor(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return ((standin.View) getView()).getControlText(getKey());
    }

    public void setText(String text) {
        ((standin.View) getView()).setControlText(getKey(), text);
    }
}
