// Stand-in for the form platform's search listener: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
