// Stand-in for the form platform's tree-list model: the group property of the left tree, its filters and
// query parameters; it lives as long as its list view: a plain in-memory version, not the platform itself.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class TreeListModel {

    private final BasedataProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(BasedataProp groupProp) {
        this.groupProp = groupProp;
    }

    public BasedataProp getGroupProp() {
        return groupProp;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
