// Stand-in for the form platform's html control: a plain in-memory version, not the platform itself. The text it
// shows is kept by the view.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Html extends Control {

    public Html(String key, IFormView view) {
        super(key, view);
    }

    public void setConent(String content) {
        ((standin.View) getView()).setControlState(getKey(), content, "html " + getKey() + ": " + content);
    }
}
