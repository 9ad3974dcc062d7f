// Stand-in for the form platform's custom-control event: what a custom control's client sends to the form: a plain in-memory version, not the platform itself.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    /** The key of the custom control that sent the event. */
    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    /** The text the client sent. */
    public String getEventArgs() {
        return eventArgs;
    }
}
