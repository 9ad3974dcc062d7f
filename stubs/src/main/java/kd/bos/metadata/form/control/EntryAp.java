// Stand-in for the form platform's entry grid in a form layout: it holds the entry's field controls: a plain in-memory version, not the platform itself.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {

    public EntryAp(String key, String name) {
        super(key, name);
    }
}
