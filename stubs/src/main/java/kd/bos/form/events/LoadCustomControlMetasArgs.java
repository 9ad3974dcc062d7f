// Stand-in for the form platform's event that lets plug-ins add control metadata (grid columns) before a form is shown: a plain in-memory version, not the platform itself.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Map<String, Object>> items = new ArrayList<>();

    /** The source is the form's show parameter. */
    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    /** The control metadata the plug-ins add: one map per control ("id" = control key). */
    public List<Map<String, Object>> getItems() {
        return items;
    }
}
