// Stand-in for the form platform's hyperlink click listener of an entry grid: a plain in-memory version, not the platform itself.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
