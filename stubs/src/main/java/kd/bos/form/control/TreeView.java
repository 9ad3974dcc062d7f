// Stand-in for the form platform's tree control: its nodes and focus are kept by the view, its listeners live for one request: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void deleteAllNodes() {
        ((standin.View) getView()).getTreeRoots(getKey()).clear();
    }

    public void addNode(TreeNode node) {
        ((standin.View) getView()).getTreeRoots(getKey()).add(node);
    }

    public void focusNode(TreeNode node) {
        ((standin.View) getView()).setFocusedNode(getKey(), node.getId());
    }

    public void addNodes(List<TreeNode> nodes) {
        ((standin.View) getView()).getTreeRoots(getKey()).addAll(nodes);
    }
}
