// Stand-in for the form platform's tree-list plug-in base class: a plain in-memory version, not the platform itself.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.TreeListModel;

public class StandardTreeListPlugin extends AbstractListPlugin {

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public TreeListModel getTreeModel() {
        return ((standin.View) getView()).getTreeModel();
    }
}
