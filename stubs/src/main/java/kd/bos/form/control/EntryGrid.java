// Stand-in for the form platform's entry grid; the rows the user selected are kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final int[] selectRows;

    public EntryGrid(String key, IFormView view, int[] selectRows) {
        super(key, view);
        this.selectRows = selectRows;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Must-input of a field of this entry. */
    public void setMustInput(String fieldKey, boolean mustInput) {
        ((standin.View) getView()).setMustInput(fieldKey, mustInput);
    }

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** Selects these rows of the grid; focusRow becomes the current row. */
    public void selectRows(int[] rows, int focusRow) {
        ((standin.View) getView()).selectRows(getKey(), rows);
        getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    /** Styles of cells of this grid: colours by row and field. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            ((standin.View) getView()).setCellStyle(style.getFieldKey() + "[" + style.getRow() + "]",
                    style.getBackColor(), style.getForeColor());
        }
    }
}
