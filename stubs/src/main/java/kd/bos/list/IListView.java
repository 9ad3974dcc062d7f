// Stand-in for the form platform's list view: a plain in-memory version, not the platform itself.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
