// Stand-in for the form platform's filter grid: the view keeps the entity it works on and its condition across
// requests; the user's condition rows come from the host: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;

public class FilterGrid extends Control {

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        ((standin.View) getView()).setFilterEntity(getKey(), entityNumber);
    }

    /** Shows the grid with the fields of its entity; the stand-in's grid reads them when the user adds a row, so there is nothing to load. */
    public void bindData(Object bindingContext) {
    }

    public void SetValue(FilterCondition condition) {
        ((standin.View) getView()).setFilterCondition(getKey(), condition);
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(((standin.View) getView()).getFilterCondition(getKey()));
    }
}
