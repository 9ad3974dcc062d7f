/*
 * Adds a filter to every list query that leaves out rows whose ishidden field is set, showing only
 * rows where it equals '0'.
 */
package kd.scm.pds.formplugin.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料列表过滤隐藏数据
 */
public class PdsBaseDataFilterList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The value is the char '0', compared against the ishidden field.
        QFilter filter = new QFilter("ishidden", "=", '0');
        if (null != filter) {
            e.getQFilters().add(filter);
        }
    }

}
