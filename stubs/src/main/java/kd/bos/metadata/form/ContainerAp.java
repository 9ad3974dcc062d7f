// Stand-in for the form platform's container in a form layout: a control holding other controls: a plain in-memory version, not the platform itself.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public ContainerAp(String key, String name) {
        super(key, name);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
