// Stand-in for the form platform's combo field editor: the items it offers are kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        ((standin.View) getView()).setComboItems(getKey(), items);
    }
}
