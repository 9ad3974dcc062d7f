// Stand-in for the form platform's tree-node click listener: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent e) {
    }
}
