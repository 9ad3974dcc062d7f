// Stand-in for the form platform's tab container: the active page is kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Tab extends Control {

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void activeTab(String pageKey) {
        ((standin.View) getView()).setActiveTab(getKey(), pageKey);
    }
}
