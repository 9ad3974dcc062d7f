// Part of the form platform stand-in (not the platform itself): one open form or list. It keeps its model,
// page cache, control states, attachments and log; every user request creates its plug-ins afresh
// (initialize, registerListener, then the event), as the platform does.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.entity.MainEntityType;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Html;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 * Runs one form or list in memory, with no client. Each user action (click, editCell, f7, pick and
 * the rest) runs as a request that fires plug-in events and reads or changes the model. Anything
 * the platform would send to a browser, such as messages, enable and visible states, cache writes
 * and client actions, is only recorded here: it goes into the log, or into maps that callers read
 * back through the getters.
 */
public class View implements IListView {

    private static int pageSeq;

    private final Metadata.FormMeta meta;
    private final FormShowParameter parameter;
    private final View parent;
    private final boolean list;
    private final String pageId;
    private final Model model;
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Object> localStorage = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> attachments = new HashMap<>();
    private List<DynamicObject> listRows = new ArrayList<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, List<ComboItem>> comboItems = new HashMap<>();
    private final TreeListModel treeModel;
    private List<DynamicObject> treeNodes = new ArrayList<>();
    private Object treeNodeId;
    private final Map<String, String> texts = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private boolean loading;
    private final List<String> customControls = new ArrayList<>();
    private final Map<String, Object> controlData = new HashMap<>();
    private final ListSelectedRowCollection selectedListRows = new ListSelectedRowCollection();
    /** The confirm box the stand-in itself shows when a form whose data changed is closed. */
    private static final ConfirmCallBackListener DATA_CHANGED = new ConfirmCallBackListener("standin.datachanged");
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;

    /** The plug-ins and controls of the request that is running. */
    private List<IFormPlugin> plugins;
    private Map<String, Control> controls;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
            log("pageCache: " + key + " = " + value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public void put(Map<String, String> values) {
            values.forEach(this::put);
        }
    };

    private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
        @Override
        public void addAction(String actionName, Object param) {
            log("clientAction: " + actionName + " " + JSON.toJSONString(param, SerializerFeature.MapSortField));
        }

        @Override
        public void setClientLocalStorage(String key, Object value) {
            localStorage.put(key, value);
            log("localStorage: " + key + " = " + value);
        }
    };

    View(Metadata.FormMeta meta, FormShowParameter parameter, View parent, boolean list) {
        this.meta = meta;
        this.parameter = parameter;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page-" + (++pageSeq);
        this.parent = parent;
        this.list = list;
        this.model = new Model(this, meta.entityType);
        this.treeModel = list && meta.tree != null ? new TreeListModel((BasedataProp) meta.entityType.getProperty(meta.tree)) : null;
    }

    public Metadata.FormMeta getMeta() {
        return meta;
    }

    public boolean isList() {
        return list;
    }

    /** Everything the view showed or did, in order: messages, client actions, state changes. */
    public List<String> log() {
        return log;
    }

    public void log(String line) {
        log.add(line);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public Map<String, Object> getLocalStorage() {
        return localStorage;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<DynamicObject> getListRows() {
        return listRows;
    }

    /** The model of the left tree of a tree list, or null. */
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The group rows the left tree shows. */
    public List<DynamicObject> getTreeNodes() {
        return treeNodes;
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    public void setMustInput(String key, boolean value) {
        mustInput.put(key, value);
        log("mustInput: " + key + " = " + value);
    }

    public List<ComboItem> getComboItems(String key) {
        return comboItems.getOrDefault(key, new ArrayList<>());
    }

    public void setComboItems(String key, List<ComboItem> items) {
        comboItems.put(key, items == null ? new ArrayList<>() : new ArrayList<>(items));
        log("comboItems: " + key + " = " + items);
    }

    List<IFormPlugin> createPlugins() {
        List<IFormPlugin> created = new ArrayList<>();
        for (String className : list ? meta.listPlugins : meta.plugins) {
            try {
                created.add((IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return created;
    }

    /** Runs one user request: new plug-ins, initialize, registerListener, then the action. */
    public void request(Consumer<View> action) {
        if (plugins != null) {
            action.accept(this);
            return;
        }
        plugins = createPlugins();
        controls = new HashMap<>();
        try {
            plugins.forEach(p -> p.setView(this));
            plugins.forEach(IFormPlugin::initialize);
            EventObject e = new EventObject(this);
            plugins.forEach(p -> p.registerListener(e));
            action.accept(this);
        } finally {
            plugins = null;
            controls = null;
        }
    }

    /** Sends an event to every plug-in of the running request (one request is started when none runs). */
    void fire(Consumer<IFormPlugin> event) {
        request(v -> new ArrayList<>(plugins).forEach(event));
    }

    void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    /** Creates or loads the data and binds it: the events of an opening form. */
    void bind(Object pk) {
        if (!typeBuilt) {
            typeBuilt = true;
            buildEntityType();
        }
        EventObject e = new EventObject(this);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (pk == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** Opens a list: a tree list first lets its plug-ins set up the tree, then shows the tree's groups. */
    void openList() {
        if (treeModel != null) {
            EventObject e = new EventObject(this);
            fire(p -> {
                if (p instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) p).initTreeToolbar(e);
                }
            });
            Object order = treeModel.getQueryParas().get("order");
            treeNodes = DataStore.select(treeModel.getGroupProp().getBaseEntityId(),
                    treeModel.getTreeFilter().toArray(new QFilter[0]), order == null ? null : order.toString());
            List<String> nodes = new ArrayList<>();
            treeNodes.forEach(node -> nodes.add(node.getPkValue() + " " + node.getString("number")));
            log("tree: " + nodes);
        }
        refreshList();
    }

    /** A user's click on a node of the left tree: the list shows the rows of that group. */
    public void treeNodeClick(Object nodeId) {
        request(v -> {
            treeNodeId = nodeId;
            RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
            fire(p -> {
                if (p instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) p).refreshNode(e);
                }
            });
            refreshList();
        });
    }

    /** A list view asks its plug-ins for filters and shows the rows that pass them. */
    void refreshList() {
        List<QFilter> filters = new ArrayList<>();
        if (treeNodeId != null) {
            filters.add(new QFilter(meta.tree, "=", treeNodeId));
        }
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        filters.addAll(e.getCustomQFilters());
        if (parameter instanceof ListShowParameter) {
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        listRows = DataStore.select(meta.id, filters.toArray(new QFilter[0]), null);
        log("list: " + listRows.size() + " row(s)");
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getBillFormId() {
        return meta.id;
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        Control control = controls == null ? null : controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control != null && controls != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private Control newControl(String key) {
        if (customControls.contains(key)) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(e));
            return e.getControl();
        }
        if (list && "billlistap".equals(key)) {
            return new BillList(key, this, selectedListRows);
        }
        String type = meta.controls.get(key);
        if (type == null) {
            if (meta.toolbarItems.containsKey(key)) {
                return new Control(key, this);
            }
            DynamicProperty prop = model.findProperty(key);
            if (prop instanceof EntryProp) {
                return new EntryGrid(key, this, selectedRows.getOrDefault(key, new int[0]));
            }
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                return new BasedataEdit(key, this);
            }
            if (prop != null) {
                return "combo".equals(prop.getType()) ? new ComboEdit(key, this) : new FieldEdit(key, this);
            }
            return null;
        }
        switch (type) {
            case "tree":
                return new TreeView(key, this);
            case "search":
                return new Search(key, this);
            case "tab":
                return new Tab(key, this);
            case "filtergrid":
                return new FilterGrid(key, this);
            case "toolbar":
                return new Toolbar(key, this);
            case "richtext":
                return new RichTextEditor(key, this);
            case "spread":
                return new CustomControl(key, this);
            case "attachment":
                return new AttachmentPanel(key, this, attachments.computeIfAbsent(key, k -> new ArrayList<>()));
            case "html":
                return new Html(key, this);
            default:
                return new Control(key, this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceType) {
        // Only IClientViewProxy is served here, and any other service type gives null, whereas the
        // platform's view hands out other services too.
        return serviceType == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
            log("enable: " + key + " = " + enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
            log("visible: " + key + " = " + show);
        }
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        // The platform asks the client to open a new page; here the form or list opens at once, in
        // this process, through FormRuntime. A bill's pk is taken only from a BillShowParameter,
        // so any other show parameter opens with new data.
        log("showForm: " + showParameter.getFormId());
        if (showParameter instanceof ListShowParameter) {
            FormRuntime.list((ListShowParameter) showParameter, this);
            return;
        }
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        FormRuntime.open(showParameter, this, pk);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
        log("loading: " + text);
    }

    @Override
    public void hideLoading() {
        loading = false;
        log("loading hidden");
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client has loaded the form: it answers the callbacks the plug-ins asked for, in a request of its own. */
    void answerClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : names) {
            log("clientCallBack: " + name);
            ClientCallBackEvent e = new ClientCallBackEvent(this, name);
            fire(p -> p.clientCallBack(e));
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    public Object getControlData(String key) {
        return controlData.get(key);
    }

    /** The data a custom control sends to the client; logged when it changes. */
    public void setControlData(String key, Object data) {
        clientData.remove(key);
        if (!Objects.equals(controlData.put(key, data), data)) {
            log("controlData: " + key + " = " + JSON.toJSONString(data, SerializerFeature.MapSortField));
        }
    }

    public String getControlText(String key) {
        return texts.get(key);
    }

    public void setControlText(String key, String text) {
        texts.put(key, text);
        log("text: " + key + " = " + text);
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        log("confirm: " + message + " [" + options + "]");
    }

    /** The user's answer to the open confirm box: the plug-in that asked gets confirmCallBack by its id. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open on " + meta.id);
        }
        pendingConfirm = null;
        if (listener == DATA_CHANGED) {
            if (result == MessageBoxResult.Yes) {
                doClose();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        callBack(listener.getClassName(), p -> p.confirmCallBack(e));
    }

    /** Sends a callback to the plug-in of this class only, in a request of its own. */
    private void callBack(String className, Consumer<IFormPlugin> event) {
        fire(p -> {
            if (className == null || p.getClass().getName().equals(className)) {
                event.accept(p);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnDataToParent: " + data);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.operations.get(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("form " + meta.id + " has no operation " + operateKey);
        }
        OperationResult[] result = new OperationResult[1];
        request(v -> {
            FormOperate operate = new FormOperate(operateKey, type);
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
            fire(p -> p.beforeDoOperation(args));
            if (args.isCancel()) {
                log("operation " + operateKey + " cancelled"
                        + (args.getCancelMessage() == null ? "" : ": " + args.getCancelMessage()));
                result[0] = new OperationResult(false, args.getCancelMessage());
                return;
            }
            result[0] = execute(operateKey, type);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result[0]);
            fire(p -> p.afterDoOperation(after));
        });
        return result[0];
    }

    private OperationResult execute(String operateKey, String type) {
        DynamicObject data = model.getDataEntity();
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C"
                : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : null;
        if (status != null && data.getDataEntityType().getProperty("billstatus") != null) {
            data.set("billstatus", status);
        }
        // No validator or operation plug-in of the platform's operation service runs here. Only
        // the types listed change anything, and an operation of any other type is reported as
        // successful without doing anything.
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                DataStore.save(data);
                model.setDataChanged(false);
                parameter.setStatus(OperationStatus.EDIT);
                break;
            case "delete":
                DataStore.delete(meta.id, new QFilter[] {new QFilter("id", "=", data.getPkValue())});
                break;
            case "new":
                bind(null);
                break;
            case "refresh":
                if (list) {
                    refreshList();
                    break;
                }
                bind(data.getPkValue());
                break;
            case "close":
                userClose();
                break;
            default:
                break;
        }
        log("operation " + operateKey + ": success");
        return new OperationResult(true, null);
    }

    /** A user's click on a control: its click listeners are called unless it is disabled. */
    public void click(String key) {
        request(v -> {
            Control control = getControl(key);
            if (control == null) {
                throw new IllegalArgumentException("form " + meta.id + " has no control " + key);
            }
            if (!isEnabled(key)) {
                log("click: " + key + " is disabled");
                return;
            }
            control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
        });
    }

    /** A user's selection of entry rows, or of list rows (key billlistap). */
    public void selectRows(String entryKey, int... rows) {
        if (list && "billlistap".equals(entryKey)) {
            selectedListRows.clear();
            for (int row : rows) {
                selectedListRows.add(new ListSelectedRow(listRows.get(row).getPkValue()));
            }
            log("select: " + entryKey + " = " + Arrays.toString(rows));
            return;
        }
        if (!(model.findProperty(entryKey) instanceof EntryProp)) {
            throw new IllegalArgumentException("form " + meta.id + " has no entry " + entryKey);
        }
        selectedRows.put(entryKey, rows.clone());
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
        log("select: " + entryKey + " = " + Arrays.toString(rows));
    }

    /**
     * A user's click on the F7 button of a base-data field (of that entry row): the plug-ins' F7 listeners set
     * the filters of the list that opens, and the view logs the choices it offers.
     */
    public List<DynamicObject> f7(String fieldKey, int row) {
        List<DynamicObject> choices = new ArrayList<>();
        request(v -> {
            DynamicProperty prop = model.findProperty(fieldKey);
            BasedataEdit edit = prop instanceof BasedataProp || prop instanceof MulBasedataProp ? getControl(fieldKey) : null;
            if (edit == null) {
                throw new IllegalArgumentException("form " + meta.id + " has no base-data field " + fieldKey);
            }
            String entry = model.entryOf(fieldKey);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
            BasedataProp baseProp = prop instanceof BasedataProp ? (BasedataProp) prop
                    : (BasedataProp) ((MulBasedataProp) prop).getItemType().getProperty("fbasedataid");
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId(baseProp.getBaseEntityId());
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, entry == null ? -1 : row, showParameter);
            edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
            if (e.isCancel()) {
                log("f7: " + fieldKey + " cancelled");
                return;
            }
            List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
            filters.add(showParameter.getListFilterParameter().getFilter());
            choices.addAll(DataStore.select(baseProp.getBaseEntityId(), filters.toArray(new QFilter[0]), null));
            List<Object> pks = new ArrayList<>();
            choices.forEach(c -> pks.add(c.getPkValue()));
            log("f7: " + fieldKey + " = " + pks);
        });
        return choices;
    }

    /** A user's click on a toolbar item. */
    public void itemClick(String toolbarKey, String itemKey) {
        request(v -> {
            Toolbar toolbar = getControl(toolbarKey);
            if (toolbar == null || !toolbarKey.equals(meta.toolbarItems.get(itemKey))) {
                throw new IllegalArgumentException("form " + meta.id + " has no toolbar item " + toolbarKey + "." + itemKey);
            }
            if (!isEnabled(itemKey)) {
                log("click: " + itemKey + " is disabled");
                return;
            }
            ItemClickEvent e = new ItemClickEvent(toolbar, itemKey);
            toolbar.getItemClickListeners().forEach(l -> l.itemClick(e));
        });
    }

    /** A user's upload of a file into an attachment panel: the file goes to the temporary file cache. */
    public void upload(String panelKey, Path file) throws IOException {
        String name = file.getFileName().toString();
        byte[] bytes = Files.readAllBytes(file);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 7200);
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("size", (long) bytes.length);
        attachment.put("url", url);
        request(v -> {
            AttachmentPanel panel = getControl(panelKey);
            attachments.get(panelKey).add(attachment);
            log("upload: " + panelKey + " = " + name);
            UploadEvent e = new UploadEvent(panel, new Object[] {url});
            panel.getUploadListeners().forEach(l -> l.afterUpload(e));
        });
    }

    /** A user's removal of the file in this row of an attachment panel. */
    public void removeAttachment(String panelKey, int row) {
        request(v -> {
            AttachmentPanel panel = getControl(panelKey);
            Map<String, Object> removed = attachments.get(panelKey).remove(row);
            log("remove: " + panelKey + " = " + removed.get("name"));
            UploadEvent e = new UploadEvent(panel, new Object[] {removed.get("url")});
            panel.getUploadListeners().forEach(l -> l.afterRemove(e));
        });
    }

    /** A user's closing of the form. */
    public void userClose() {
        request(v -> close());
    }

    /**
     * Closing fires beforeClosed, which may keep the form open; when a plug-in asked for the data-change check
     * and the data changed, the user is asked first.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            log("close cancelled");
        } else if (e.isCheckDataChange() && model.getDataChanged()) {
            showConfirm("数据已修改，是否放弃修改并关闭？", MessageBoxOptions.YesNo, DATA_CHANGED);
        } else {
            doClose();
        }
    }

    private void doClose() {
        closed = true;
        log("closed");
        FormRuntime.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.log("closedCallBack: " + callBack.getActionId() + " = " + returnData);
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            parent.callBack(callBack.getClassName(), p -> p.closedCallBack(e));
        }
    }

    @Override
    public void updateView(String key) {
        // Only logged: no control is re-read from the model or redrawn, as the platform would do
        // on the client.
        log("updateView: " + key);
    }

    /** What controls show (an html text, a tree's nodes), kept across requests. */
    private final Map<String, Object> controlStates = new HashMap<>();

    public Object getControlState(String key) {
        return controlStates.get(key);
    }

    public void setControlState(String key, Object state, String logLine) {
        controlStates.put(key, state);
        log(logLine);
    }

    /** Pushes the view's changes to the client; the stand-in only logs it. */
    @Override
    public void sendFormAction(IFormView view) {
        log("sendFormAction: " + view.getEntityId());
    }

    /** Enables or disables fields of an entry row; row -1 means every row, kept under the field key. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            String cell = rowIndex < 0 ? key : key + "[" + rowIndex + "]";
            enabled.put(cell, enable);
            log("enable: " + cell + " = " + enable);
        }
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes messageType) {
        // The message type is ignored, so every type is logged alike, whereas the platform shows
        // each type in its own style.
        log("message: " + message + (detail == null ? "" : " / " + detail.trim()));
    }

    /** A user's click on the hyperlink cell of an entry field in this row: the grid's hyperlink listeners are called. */
    public void link(String fieldKey, int row) {
        request(v -> {
            String entry = model.entryOf(fieldKey);
            if (entry == null) {
                throw new IllegalArgumentException("form " + meta.id + " has no entry field " + fieldKey);
            }
            model.setEntryCurrentRowIndex(entry, row);
            EntryGrid grid = getControl(entry);
            HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldKey, row);
            grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e));
        });
    }

    /** The entity each filter grid works on, and its condition. */
    private final Map<String, String> filterEntities = new HashMap<>();
    private final Map<String, FilterCondition> filterConditions = new HashMap<>();

    public String getFilterEntity(String gridKey) {
        return filterEntities.get(gridKey);
    }

    /** Points a filter grid at an entity; a grid put on another entity starts with an empty condition. */
    public void setFilterEntity(String gridKey, String entityNumber) {
        if (entityNumber == null ? filterEntities.get(gridKey) != null : !entityNumber.equals(filterEntities.get(gridKey))) {
            filterConditions.put(gridKey, new FilterCondition());
        }
        filterEntities.put(gridKey, entityNumber);
        log("filterGrid: " + gridKey + " entity = " + entityNumber);
    }

    public FilterCondition getFilterCondition(String gridKey) {
        return filterConditions.computeIfAbsent(gridKey, k -> new FilterCondition());
    }

    public void setFilterCondition(String gridKey, FilterCondition condition) {
        filterConditions.put(gridKey, condition);
        log("filterGrid: " + gridKey + " condition = " + condition);
    }

    private final Map<String, List<TreeNode>> treeRoots = new HashMap<>();
    private final Map<String, String> focusedNodes = new HashMap<>();
    private final Map<String, String> activeTabs = new HashMap<>();

    /** The root nodes a tree control shows. */
    public List<TreeNode> getTreeRoots(String treeKey) {
        return treeRoots.computeIfAbsent(treeKey, k -> new ArrayList<>());
    }

    public String getFocusedNode(String treeKey) {
        return focusedNodes.get(treeKey);
    }

    public void setFocusedNode(String treeKey, String nodeId) {
        focusedNodes.put(treeKey, nodeId);
        log("focus: " + treeKey + " = " + nodeId);
    }

    public String getActiveTab(String tabKey) {
        return activeTabs.get(tabKey);
    }

    public void setActiveTab(String tabKey, String pageKey) {
        activeTabs.put(tabKey, pageKey);
        log("activeTab: " + tabKey + " = " + pageKey);
    }

    /** A user's click on a node that a tree control shows: the node gets the focus and the listeners are called. */
    public void clickTreeNode(String treeKey, String nodeId) {
        request(v -> {
            Control control = getControl(treeKey);
            if (!(control instanceof TreeView)) {
                throw new IllegalArgumentException("form " + meta.id + " has no tree " + treeKey);
            }
            if (findNode(getTreeRoots(treeKey), nodeId) == null) {
                throw new IllegalArgumentException("tree " + treeKey + " shows no node " + nodeId);
            }
            setFocusedNode(treeKey, nodeId);
            TreeNodeEvent e = new TreeNodeEvent(control, nodeId);
            ((TreeView) control).getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(e));
        });
    }

    private static TreeNode findNode(List<TreeNode> nodes, String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = nodeId.equals(node.getId()) ? node : findNode(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A user's Enter in a search box. */
    public void search(String searchKey, String text) {
        request(v -> {
            Control control = getControl(searchKey);
            if (!(control instanceof Search)) {
                throw new IllegalArgumentException("form " + meta.id + " has no search box " + searchKey);
            }
            log("search: " + searchKey + " = " + text);
            SearchEnterEvent e = new SearchEnterEvent(control, text);
            ((Search) control).getEnterListeners().forEach(l -> l.search(e));
        });
    }

    /** A user's click on a visible page of a tab container. */
    public void selectTab(String tabKey, String pageKey) {
        if (!tabKey.equals(meta.toolbarItems.get(pageKey)) || !"tab".equals(meta.controls.get(tabKey))) {
            throw new IllegalArgumentException("form " + meta.id + " has no tab page " + tabKey + "." + pageKey);
        }
        if (!isVisible(pageKey)) {
            throw new IllegalArgumentException("tab page " + pageKey + " is hidden");
        }
        setActiveTab(tabKey, pageKey);
    }

    /**
     * A user's row in a filter grid: a field of the grid's entity (an entry field as "entry.field"), a compare
     * type and a value; no field clears the condition. A disabled grid takes no rows.
     */
    public void addFilterRow(String gridKey, String field, String compareType, String value) {
        request(v -> {
            if (!(getControl(gridKey) instanceof FilterGrid)) {
                throw new IllegalArgumentException("form " + meta.id + " has no filter grid " + gridKey);
            }
            if (!isEnabled(gridKey)) {
                log("filter: " + gridKey + " is disabled");
                return;
            }
            String entity = filterEntities.get(gridKey);
            FilterCondition condition = getFilterCondition(gridKey);
            if (field == null || field.isEmpty()) {
                condition.getFilterRow().clear();
            } else if (entity == null || Metadata.getEntityType(entity).findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("the filter grid " + gridKey + " works on " + entity + ", which has no field " + field);
            } else {
                condition.getFilterRow().add(new SimpleFilterRow(field, compareType, value));
            }
            log("filter: " + gridKey + " = " + condition);
        });
    }

    private boolean typeBuilt;
    /** The data of custom controls as their client holds it after the user's edits. */
    private final Map<String, JSONObject> clientData = new HashMap<>();
    private final Map<String, String> cellStyles = new HashMap<>();

    /**
     * Before the data is first made: the plug-ins add control metadata (logged), then may give the model another
     * entity type; without one the view's model takes its own copy of the metadata's type.
     */
    private void buildEntityType() {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(item -> log("controlMeta: " + JSON.toJSONString(item, SerializerFeature.MapSortField)));
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(this, meta.entityType);
        fire(p -> p.getEntityType(e));
        model.setEntityType(e.getNewEntityType() != null ? e.getNewEntityType() : (MainEntityType) meta.entityType.clone());
    }

    /** The style of a cell ("field[row]"): "back/fore" colours, or null. */
    public String getCellStyle(String cell) {
        return cellStyles.get(cell);
    }

    public void setCellStyle(String cell, String backColor, String foreColor) {
        String style = backColor + "/" + foreColor;
        cellStyles.put(cell, style);
        log("cellStyle: " + cell + " = " + style);
    }

    /** The user's browser saves the offered file: the stand-in writes it to the downloads folder and logs where. */
    @Override
    public void download(String url) {
        String name = url.substring(url.lastIndexOf("name=") + 5);
        try (java.io.InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Path dir = Files.createDirectories(java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "standin-downloads"));
            Path file = dir.resolve(name);
            Files.write(file, Metadata.readAll(in));
            log("download: " + file);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save the download " + url, e);
        }
    }

    /**
     * A user's edit of a cell of a spread control (a custom control whose data is a workbook
     * {sheets:{NAME:{data:{dataTable:{ROW:{COL:{value}}}}}}}): the client changes its copy of the first sheet and
     * sends the whole workbook back to the form, URL-encoded, as the custom event "cellChanged".
     */
    public void editSpreadCell(String key, int row, int col, String value) {
        JSONObject book = clientData.computeIfAbsent(key, k -> JSON.parseObject(JSON.toJSONString(controlData.get(k))));
        if (book == null || book.getJSONObject("sheets") == null || book.getJSONObject("sheets").isEmpty()) {
            throw new IllegalStateException("control " + key + " of " + meta.id + " shows no workbook");
        }
        JSONObject sheets = book.getJSONObject("sheets");
        JSONObject sheet = sheets.getJSONObject(sheets.keySet().iterator().next());
        JSONObject cell = sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject(String.valueOf(row))
                .getJSONObject(String.valueOf(col));
        if (cell == null || cell.getJSONObject("style") == null || !Boolean.FALSE.equals(cell.getJSONObject("style").getBoolean("locked"))) {
            log("spread: " + key + "[" + row + "," + col + "] is locked");
            return;
        }
        cell.put("value", value);
        log("spread: " + key + "[" + row + "," + col + "] = " + value);
        try {
            String payload = java.net.URLEncoder.encode(book.toJSONString(), "UTF-8");
            request(v -> {
                CustomEventArgs e = new CustomEventArgs(getControl(key), key, "cellChanged", payload);
                fire(p -> p.customEvent(e));
            });
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user's edit of an entry-grid cell: refused while the cell or its column is locked. */
    public void editCell(String fieldKey, int row, Object value) {
        if (!isEnabled(fieldKey) || !isEnabled(fieldKey + "[" + row + "]")) {
            log("cell: " + fieldKey + "[" + row + "] is locked");
            return;
        }
        request(v -> model.setValue(fieldKey, value, row));
    }

    /** A user's click on the button of an entry-grid cell: the row becomes the selected one, then the field is clicked. */
    public void clickCell(String fieldKey, int row) {
        String entry = model.entryOf(fieldKey);
        if (entry == null) {
            throw new IllegalArgumentException("form " + meta.id + " has no entry field " + fieldKey);
        }
        selectRows(entry, row);
        model.setEntryCurrentRowIndex(entry, row);
        click(fieldKey);
    }

    /** A user's choice in a list opened to pick rows (F7): the selected rows go back to the opener and the list closes. */
    public void pick(int... rows) {
        if (!list || !(parameter instanceof ListShowParameter) || !((ListShowParameter) parameter).isLookUp()) {
            throw new IllegalStateException(meta.id + " is not a list opened to pick rows");
        }
        if (rows.length > 1 && !((ListShowParameter) parameter).isMultiSelect()) {
            throw new IllegalArgumentException("the list of " + meta.id + " takes one row");
        }
        selectRows("billlistap", rows);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.addAll(selectedListRows);
        request(v -> {
            returnDataToParent(picked);
            close();
        });
    }
}
