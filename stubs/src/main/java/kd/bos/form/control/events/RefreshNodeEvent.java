// Stand-in for the form platform's tree refresh event: the node whose children are shown: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
