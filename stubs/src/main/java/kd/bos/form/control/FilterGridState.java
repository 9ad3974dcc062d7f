// Stand-in for the form platform's filter-grid state: the condition the grid holds: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {

    private final FilterCondition filterCondition;

    public FilterGridState(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
