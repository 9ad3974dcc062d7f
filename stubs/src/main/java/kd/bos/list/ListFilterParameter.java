// Stand-in for the form platform's list filter parameter: the one filter a list is opened with: a plain in-memory version, not the platform itself.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
