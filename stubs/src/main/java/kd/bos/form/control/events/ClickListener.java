// Stand-in for the form platform's click listener: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
