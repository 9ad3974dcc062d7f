// Stand-in for the form platform's session of open views: a plain in-memory version, not the platform itself.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.FormRuntime;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view with this page id, or null. */
    public IFormView getView(String pageId) {
        return FormRuntime.view(pageId);
    }
}
