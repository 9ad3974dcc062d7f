// Part of the form platform stand-in (not the platform itself): the open views of one session, and the
// opening of forms and lists with the platform's event order.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public final class FormRuntime {

    private static final List<View> VIEWS = new ArrayList<>();
    private static final List<View> SEEN = new ArrayList<>();

    private FormRuntime() {
    }

    /** Closes every view, drops all rows and grants (the shipped preset rows are loaded again), and makes user 1 the current user. */
    public static synchronized void reset() {
        VIEWS.clear();
        SEEN.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(0L);
        DataStore.clear();
    }

    /** The view on top: the one the user acts on. */
    public static synchronized View top() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    /** Every view opened since the last reset, refused and closed ones too. */
    public static synchronized List<View> seen() {
        return new ArrayList<>(SEEN);
    }

    /** The open view with this page id, or null. */
    public static synchronized View view(String pageId) {
        for (View view : SEEN) {
            if (view.getPageId().equals(pageId) && !view.isClosed()) {
                return view;
            }
        }
        return null;
    }

    static synchronized void closed(View view) {
        VIEWS.remove(view);
    }

    /** Opens a form as a dialog of the view on top, as a button of that form does. */
    public static View openDialog(String formId, Map<String, Object> customParams) {
        return openDialog(formId, null, customParams);
    }

    /** Opens a form (pk loads a stored row, null creates new data) as a dialog of the view on top. */
    public static View openDialog(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return open(parameter, top(), pk);
    }

    /** Opens a form as the user does; pk loads a stored row, null creates new data. */
    public static View open(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return open(parameter, null, pk);
    }

    /**
     * Opens a form: preOpenForm may refuse it (the refused view is given back with the reason in its log
     * and is not shown), then one request runs initialize, registerListener, the data and bind events.
     */
    static View open(FormShowParameter parameter, View parent, Object pk) {
        Metadata.FormMeta meta = Metadata.get(parameter.getFormId());
        if (parameter.getFormName() == null) {
            parameter.setFormName(meta.name);
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(parent != null ? parent.getFormShowParameter().getAppId() : meta.app);
        }
        View view = "bill".equals(meta.type) ? new BillView(meta, parameter, parent) : new View(meta, parameter, parent, false);
        synchronized (FormRuntime.class) {
            SEEN.add(view);
        }
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : view.createPlugins()) {
            plugin.preOpenForm(e);
        }
        if (e.isCancel()) {
            view.log("refused: " + e.getCancelMessage());
            return view;
        }
        if (parent == null || parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
            synchronized (FormRuntime.class) {
                VIEWS.add(view);
            }
        }
        view.request(v -> v.bind(pk));
        view.answerClientCallBacks();
        return view;
    }

    /** Opens the list of an entity: its list plug-ins set the filters, and it shows the rows that pass. */
    public static View list(String formId) {
        return list(formId, null);
    }

    /** Opens the list of an entity with these custom params. */
    public static View list(String formId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        View view = new View(Metadata.get(formId), parameter, null, true);
        synchronized (FormRuntime.class) {
            SEEN.add(view);
            VIEWS.add(view);
        }
        view.request(View::openList);
        return view;
    }

    /**
     * Opens a form inside the view on top, as a bill shows a component or opens a bill of its own; pk loads a
     * stored row, null creates new data.
     */
    public static View embed(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return open(parameter, top(), pk);
    }

    /** Opens a list that a form shows (an F7 to pick rows, say) with that form as its parent. */
    static View list(ListShowParameter parameter, View parent) {
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(parameter.getFormId());
        }
        View view = new View(Metadata.get(parameter.getFormId()), parameter, parent, true);
        synchronized (FormRuntime.class) {
            SEEN.add(view);
            VIEWS.add(view);
        }
        view.request(View::openList);
        return view;
    }
}
