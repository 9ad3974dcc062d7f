// Stand-in for the form platform's custom control: the data it sends to the client is kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class CustomControl extends Control {

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        ((standin.View) getView()).setControlData(getKey(), data);
    }
}
