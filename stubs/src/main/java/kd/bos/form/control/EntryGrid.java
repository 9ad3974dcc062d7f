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
}
