// Stand-in for the form platform's toolbar item click listener: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
