// Stand-in for the form platform's tree node: a plain in-memory version, not the platform itself.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String parentId;
    private final String id;
    private final String text;
    /** True for a node that holds other nodes (a root or a group), false for a leaf. */
    private final boolean hasChildren;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean opened;
    private Object data;
    private String color;

    public TreeNode(String parentId, String id, String text) {
        this(parentId, id, text, false);
    }

    public TreeNode(String parentId, String id, String text, boolean hasChildren) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.hasChildren = hasChildren;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void setIsOpened(boolean opened) {
        this.opened = opened;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getParentid() {
        return parentId;
    }

    @Override
    public String toString() {
        return id + " " + text + (parentId == null || parentId.isEmpty() ? "" : " <" + parentId);
    }
}
