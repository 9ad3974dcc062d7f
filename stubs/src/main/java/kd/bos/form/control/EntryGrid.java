// Stand-in for the form platform's entry grid; the rows the user selected are kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import kd.bos.form.IFormView;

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
}
