// Stand-in for the form platform's tree node: a plain in-memory version, not the platform itself.
package kd.bos.entity.tree;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return id + " " + text + (parentid == null || parentid.isEmpty() ? "" : " <" + parentid);
    }
}
