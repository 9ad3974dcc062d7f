// Stand-in for the form platform's tree control: a plain in-memory version, not the platform itself. Its nodes
// and focused node are kept by the view; its click listeners live for one request.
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
        ((standin.View) getView()).setControlState(getKey(), new ArrayList<TreeNode>(), "tree " + getKey() + ": []");
    }

    @SuppressWarnings("unchecked")
    public void addNodes(List<TreeNode> nodes) {
        List<TreeNode> all = new ArrayList<>();
        Object shown = ((standin.View) getView()).getControlState(getKey());
        if (shown instanceof List) {
            all.addAll((List<TreeNode>) shown);
        }
        all.addAll(nodes);
        ((standin.View) getView()).setControlState(getKey(), all, "tree " + getKey() + ": " + all);
    }

    public void focusNode(TreeNode node) {
        ((standin.View) getView()).setControlState(getKey() + "#focus", node.getId(), "focus " + getKey() + ": " + node.getId());
    }
}
