// Stand-in for the form platform's client view proxy; the stand-in records the actions in the view's log: a plain in-memory version, not the platform itself.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void setClientLocalStorage(String key, Object value);
}
