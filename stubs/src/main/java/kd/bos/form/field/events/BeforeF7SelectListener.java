// Stand-in for the form platform's F7 listener: a plain in-memory version, not the platform itself.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
