/*
 * Drives the edit form of a data source bill. The header fields mainobject, bizobject and
 * entrytype cascade into each other. The rows of "entryentity" appear as leaves of a left tree,
 * grouped into field, entry and attachment folders. Clicking a leaf (or a programmatic focus)
 * makes that row current, then fills the cascade combos, reloads the three sub-entry grids from
 * the row's JSON columns and syncs header display fields. Rows are added, edited and deleted
 * through the modal form pds_datasource_edit, whose close callback writes the result back and
 * rebuilds the tree. Page-cache keys hold state between events: the current node id, the search
 * keyword, modification marks and the close-confirmed flag. The writingByPlugin field mutes
 * propertyChanged during the plug-in's own writes.
 */
package kd.scm.pds.formplugin.datasource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsTargetScanUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源单据编辑插件：左侧目标树 + 右侧级联配置，
 * 数据源分录通过弹框 pds_datasource_edit 新增/编辑。
 */
public class PdsDataSourceEdit extends AbstractBillPlugIn implements TreeNodeClickListener {

    /**
     * Id of the tree root. treeNodeClick checks it, together with the three group ids, to ignore
     * clicks that do not land on a data source leaf.
     */
    private static final String TREE_ROOT_ID = "root";

    /**
     * Compared with the lower-cased operate key in afterDoOperation, so the match ignores case.
     */
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";

    /** 切换目标或重置时清空的级联组合框集合 */
    private static final String[] DOWNSTREAM_COMBOS = {
            "bizentrykey", "srcpanelkey", "srcentrykey",
            "queryfield", "sourcefield", "srcattfield"};
    /**
     * Resource module used by every ResManager.loadKDString call in this plug-in.
     */
    private static final String I18N_MODULE = "scm-pds-formplugin";

    /**
     * Set to true around model writes made by this plug-in, so that propertyChanged returns early
     * and neither marks a modification nor starts a cascade. Each writer resets it in a finally
     * block, so an exception cannot leave it set.
     */
    private boolean writingByPlugin = false;
    /**
     * Reads the real-modification flag kept in the page cache. beforeClosed only closes silently
     * when this is false and the modification summary is blank.
     */
    private boolean hasRealModification() {
        return PdsDataSourceEditHelper.hasRealModification(this.getPageCache());
    }

    /** 设置是否有真实修改的标识 */
    private void setHasRealModification(boolean v) {
        PdsDataSourceEditHelper.setHasRealModification(this.getPageCache(), v);
    }

    /** 当前目标行相关字段变更时标记修改 */
    private void markCurrentModified(String tabKey) {
        // The tab key ("header", "entry") is passed through to the helper and tells which area of
        // the form changed.
        PdsDataSourceEditHelper.markCurrentModified(this.getModel(), this.getPageCache(), tabKey);
    }

    /** 跨目标的全局修改标记（主对象/业务对象/分录类型） */
    private void markGlobalModified(String tabKey) {
        PdsDataSourceEditHelper.markGlobalModified(this.getPageCache(), tabKey);
    }

    /** 指定目标发生变更时调用 */
    private void markTargetModified(String targetName, String tabKey) {
        PdsDataSourceEditHelper.markTargetModified(this.getPageCache(), targetName, tabKey);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plug-in itself is the click listener. The listener is only added when the control
        // exists on the form.
        TreeView tree = getView().getControl("treeviewap");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        Search search = getView().getControl("searchap");
        if (search != null) {
            // Pressing Enter in the search box refilters the left tree by the typed text.
            search.addEnterListener(new SearchEnterListener() {
                @Override
                public void search(SearchEnterEvent evt) {
                    onLeftTreeSearch(evt.getText());
                }
            });
        }
    }

    /**
     * 搜索框回车：关键字存入 {@link #getPageCache()} 后重建左树.
     */
    private void onLeftTreeSearch(String keyword) {
        // The keyword must be cached before the rebuild, because rebuildLeftTreeFromEntry reads it
        // back from the page cache. The null nameMap makes the rebuild use the cached target-name
        // map.
        PdsDataSourceTreeBuilder.putSearchKeyword(this.getPageCache(), keyword);
        this.rebuildLeftTreeFromEntry(getMainBillNumber(), null);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the first data source row decides the source business object of the filter grid.
        // With no rows, null is passed.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        String srcBizObject = null;
        if (rows != null && !rows.isEmpty()) {
            DynamicObject first = rows.get(0);
            if (first != null) {
                srcBizObject = first.getString("srcbizobject.number");
            }
        }
        PdsDataSourceEditHelper.refreshFilterGridEntity(getView(), srcBizObject);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters: bizobject is derived first so that getMainBillNumber sees it. The combos
        // and the tree are then built from that number, and only then are head fields locked.
        ensureBizObjectDerivedFromMain();
        String bizNumber = getMainBillNumber();
        fillMainBillCombos(bizNumber);
        this.rebuildLeftTreeFromEntry(bizNumber, null);
        lockHeadFieldsIfSaved();
        // 初始禁用过滤条件与子分录控件
        getView().setEnable(Boolean.FALSE, "filtergridap");
        getView().setEnable(Boolean.FALSE, "entry_match");
        getView().setEnable(Boolean.FALSE, "entry_field");
        getView().setEnable(Boolean.FALSE, "entry_attach");
        // Cleared after all the programmatic writes above, so that merely opening the bill never
        // counts as a change.
        this.getModel().setDataChanged(false);
        setHasRealModification(false);
    }

    /**
     * 在 afterBindData 及保存/提交成功后调用。
     */
    private void lockHeadFieldsIfSaved() {
        PdsDataSourceEditHelper.lockHeadFieldsIfSaved(getView(), this.getModel());
    }

    /**
     * bizobject 为空时由 mainobject 推导，并以初始化模式回填.
     */
    private void ensureBizObjectDerivedFromMain() {
        IDataModel model = this.getModel();
        // An existing bizobject is kept. Derivation only fills an empty one.
        if (model.getValue("bizobject") != null) {
            return;
        }
        Object mainVal = model.getValue("mainobject");
        if (!(mainVal instanceof DynamicObject)) {
            return;
        }
        DynamicObject derived = PdsDataSourceEditHelper
                .deriveBizObject(((DynamicObject) mainVal).getString("number"), (DynamicObject) mainVal);
        if (derived == null) {
            return;
        }
        // Written in init mode so that propertyChanged does not run onBizObjectChanged, which
        // would delete every entryentity row of the loaded bill.
        setValueInInitMode("bizobject", derived);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Writes made by the plug-in itself are neither marked nor cascaded.
        if (writingByPlugin) {
            return;
        }
        // 主对象/业务对象/分录类型属全局修改，其余字段属当前目标修改
        String name = e.getProperty().getName();
        // These three fields count as global changes. Any other header property change is charged
        // to the current target.
        if ("mainobject".equals(name) || "bizobject".equals(name) || "entrytype".equals(name)) {
            markGlobalModified("header");
        } else {
            markCurrentModified("header");
        }
        // Only the first change-set entry is read, and its new value is handed to the matching
        // cascade handler.
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "mainobject":
                // onMainObjectChanged writes bizobject in init mode, so this method is not
                // re-entered. That handler calls onBizObjectChanged itself.
                onMainObjectChanged(newVal);
                break;
            case "bizobject":
                onBizObjectChanged(PdsDataSourceEditHelper.toBizNumber(newVal));
                break;
            case "entrytype":
                onEntryTypeChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key == null) {
            return;
        }
        // Lower-casing lets "btnNew", "BTNNEW" and similar keys all match.
        String lower = key.toLowerCase();
        // The dialog buttons are handled after their operation has finished, so no operation of
        // their own has to do work.
        if ("btnnew".equals(lower)) {
            openDataSourceEditDlg(null);
        } else if ("btnedit".equals(lower)) {
            openDataSourceEditDlgForCurrent();
        } else if ("btndelete".equals(lower)) {
            deleteCurrentDataSource();
        } else if ("new".equals(lower) || "copy".equals(lower)) {
            // A new or copied bill gets mainobject and entrytype editable again.
            getView().setEnable(Boolean.TRUE, "mainobject","entrytype");
        } else if (OP_SAVE.equals(lower) || OP_SUBMIT.equals(lower)) {
            // 保存/提交后重新加载当前目标的级联下拉与子分录快照
            reloadCurrentSnapshot();
            // 保存成功后才锁头字段（默认可编辑）
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                lockHeadFieldsIfSaved();
                // 清除修改标记
                this.getModel().setDataChanged(false);
                setHasRealModification(false);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 用户在确认对话框点「是」后二次关闭会携带此标识，放行
        if ("1".equals(this.getPageCache().get("pds_ds_close_confirmed"))) {
            super.beforeClosed(e);
            return;
        }
        // 清空子分录展示数据
        writingByPlugin = true;
        try {
            this.getModel().deleteEntryData("entry_match");
            this.getModel().deleteEntryData("entry_field");
            this.getModel().deleteEntryData("entry_attach");
        } finally {
            writingByPlugin = false;
        }
        // 基于当前模型重算 diff
        PdsDataSourceEditHelper.recomputeRealModificationByDiff(this.getModel(), this.getPageCache());
        // 拼「修改了什么」描述
        String summary = PdsDataSourceEditHelper.buildModifiedSummary(this.getPageCache());
        // 无修改放行
        if (!hasRealModification() && StringUtils.isBlank(summary)) {
            PdsDataSourceEditHelper.clearHeadFieldsBizChanged(this.getModel());
            this.getModel().setDataChanged(false);
            super.beforeClosed(e);
            return;
        }
        // 有修改 → 必须二次确认
        PdsDataSourceEditHelper.clearSubEntryBizChanged(this.getModel());
        this.getModel().setDataChanged(false);
        e.setCancel(true);
        String tip = ResManager.loadKDString(
                "检测到未保存的修改：{0}。是否继续退出？",
                "PdsDataSourceEdit_8", I18N_MODULE);
        // "{0}" is replaced with a plain string replace, so the summary is inserted literally,
        // with no MessageFormat quoting rules.
        getView().showConfirm(tip.replace("{0}", summary), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("pds_ds_closeConfirm", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Other confirm dialogs raised through this plug-in are ignored here.
        if (!"pds_ds_closeConfirm".equals(e.getCallBackId())) {
            return;
        }
        // Any result other than Yes keeps the page open.
        if (e.getResult() != MessageBoxResult.Yes) {
            // The page stays open: the sub-entries that beforeClosed emptied show the current row again.
            DynamicObject row = getCurrentEntryRow();
            // loadSnapshotFromModel also refreshes the filter grid and resets dataChanged, so the
            // refill is not taken for a change.
            loadSnapshotFromModel(row == null ? null : row.getString("srcbizobject.number"));
            return;
        }
        // The flag must be in the cache before invokeOperation("close"), because that call
        // re-enters beforeClosed, which checks it first.
        this.getPageCache().put("pds_ds_close_confirmed", "1");
        getView().invokeOperation("close");
    }

    // ===== 主对象/业务对象/分录类型三联动 =====

    /**
     * 主对象变更：为空或无法推导业务对象时清空下游，否则回填业务对象并往下级联.
     * @param newVal 当前值
     * @see #onBizObjectChanged(String)
     */
    private void onMainObjectChanged(Object newVal) {
        // Null or any non-DynamicObject value (a cleared field) clears bizobject and everything
        // downstream.
        if (!(newVal instanceof DynamicObject)) {
            clearBizObjectAndDownstream();
            return;
        }
        DynamicObject mainObj = (DynamicObject) newVal;
        String mainNumber = mainObj.getString("number");
        DynamicObject derived = PdsDataSourceEditHelper.deriveBizObject(mainNumber, mainObj);
        if (derived == null) {
            clearBizObjectAndDownstream();
            return;
        }
        // The init-mode write raises no change event, so the cascade is driven by the direct call
        // that follows.
        setValueInInitMode("bizobject", derived);
        onBizObjectChanged(derived.getString("number"));
    }

    private void clearBizObjectAndDownstream() {
        // Same pattern as above: a silent write of null, then an explicit cascade with a null
        // number.
        setValueInInitMode("bizobject", null);
        onBizObjectChanged(null);
    }

    /**
     * 业务对象变更：清空搜索关键字，重填主单据下拉，删除全部数据源分录并重建左树.
     * @param bizObjectNumber 业务对象编码
     */
    private void onBizObjectChanged(String bizObjectNumber) {
        // 业务对象变更视为树上下文切换,清空树搜索关键字,避免缩窄后树节点与 entryentity 对不上
        PdsDataSourceTreeBuilder.clearSearchKeyword(this.getPageCache());
        // Entry rows are deleted before the tree is rebuilt. With no rows left, the rebuild falls
        // into enterEmptyTargetState.
        fillMainBillCombos(bizObjectNumber);
        deleteAllEntryRows("entryentity");
        markGlobalModified("header");
        rebuildLeftTreeFromEntry(bizObjectNumber, null);
    }

    /**
     * 分录类型变更：清空搜索关键字，删除全部数据源分录并重建左树.
     */
    private void onEntryTypeChanged() {
        // 分录类型变更时清空树搜索关键字
        PdsDataSourceTreeBuilder.clearSearchKeyword(this.getPageCache());
        // Unlike a bizobject change, the main-bill combos are not refilled, because the business
        // object stays the same.
        deleteAllEntryRows("entryentity");
        markGlobalModified("header");
        rebuildLeftTreeFromEntry(getMainBillNumber(), null);
    }

    /**
     * 根据数据源分录重建左侧树; 无数据源时进入空目标状态
     * @param bizObjectNumber 业务对象
     * @param nameMap targetkey -> name
     */
    private void rebuildLeftTreeFromEntry(String bizObjectNumber, java.util.Map<String, String> nameMap) {
        // A null preferred node makes the rebuild fall back to the node id cached under
        // "pds_ds_tree_cur_node".
        rebuildLeftTreeFromEntry(bizObjectNumber, nameMap, null);
    }

    /**
     * @param preferFocusNodeId 优先聚焦的节点 ID，为空时取 pageCache 中记录的当前节点
     */
    private void rebuildLeftTreeFromEntry(
            String bizObjectNumber,
            java.util.Map<String, String> nameMap,
            String preferFocusNodeId) {
        TreeView tree = getView().getControl("treeviewap");
        if (tree == null) {
            return;
        }

        // 重建前清空旧节点(含旧根)
        tree.deleteAllNodes();

        DynamicObjectCollection rows = null;
        // A root is only built when rows exist and the business object number is not blank.
        // Otherwise control reaches the empty-target state at the end.
        if (null != (rows = this.getModel().getEntryEntity("entryentity")) && !rows.isEmpty()
                && !StringUtils.isBlank(bizObjectNumber)) {
            // 根节点显示业务对象编码
            TreeNode root = new TreeNode(null, TREE_ROOT_ID, bizObjectNumber, true);
            root.setIsOpened(true);
            // 三大分组占位 只有有目标时才展示
            TreeNode groupField = PdsDataSourceTreeBuilder.newGroupNode(
                    root.getId(), "group_field",
                    ResManager.loadKDString("单据字段", "PdsDataSourceEdit_0", I18N_MODULE));
            TreeNode groupEntry = PdsDataSourceTreeBuilder.newGroupNode(
                    root.getId(), "group_entry",
                    ResManager.loadKDString("单据分录", "PdsDataSourceEdit_1", I18N_MODULE));
            TreeNode groupAttach = PdsDataSourceTreeBuilder.newGroupNode(
                    root.getId(), "group_attach",
                    ResManager.loadKDString("单据附件", "PdsDataSourceEdit_2", I18N_MODULE));

            // 未传入 nameMap 时取缓存的目标名称映射
            java.util.Map<String, String> effectiveNameMap = nameMap != null
                    ? nameMap
                    : PdsDataSourceTreeBuilder.getTargetNameMapCached(this.getPageCache(), bizObjectNumber);
            // 树搜索关键字
            String kw = PdsDataSourceTreeBuilder.getSearchKeyword(this.getPageCache()).toLowerCase();

            List<TreeNode> fieldLeaves = new ArrayList<>();
            List<TreeNode> entryLeaves = new ArrayList<>();
            List<TreeNode> attachLeaves = new ArrayList<>();
            // 构建叶子节点并得到默认聚焦节点
            TreeNode focusNode = PdsDataSourceTreeBuilder.buildLeafNodes(
                    rows, effectiveNameMap, kw, groupField, groupEntry, groupAttach,
                    fieldLeaves, entryLeaves, attachLeaves);

            // 优先使用调用方指定的节点，其次为 pageCache 中记录的当前节点
            String effectivePrefer = StringUtils.isNotBlank(preferFocusNodeId)
                    ? preferFocusNodeId
                    : this.getPageCache().get("pds_ds_tree_cur_node");
            if (StringUtils.isNotBlank(effectivePrefer)) {
                // Lists are searched in the order field, entry, attachment, and the first hit is
                // used. An id hidden by the keyword filter finds nothing, and the default focus
                // stays.
                TreeNode override = PdsDataSourceTreeBuilder.findLeafNodeById(fieldLeaves, effectivePrefer);
                if (override == null) {
                    override = PdsDataSourceTreeBuilder.findLeafNodeById(entryLeaves, effectivePrefer);
                }
                if (override == null) {
                    override = PdsDataSourceTreeBuilder.findLeafNodeById(attachLeaves, effectivePrefer);
                }
                if (override != null) {
                    focusNode = override;
                }
            }

            // 仅挂载非空分组, 避免空文件夹显示
            PdsDataSourceTreeBuilder.mountLeaves(groupField, fieldLeaves);
            PdsDataSourceTreeBuilder.mountLeaves(groupEntry, entryLeaves);
            PdsDataSourceTreeBuilder.mountLeaves(groupAttach, attachLeaves);
            if (!fieldLeaves.isEmpty()) {
                root.addChild(groupField);
            }
            if (!entryLeaves.isEmpty()) {
                root.addChild(groupEntry);
            }
            if (!attachLeaves.isEmpty()) {
                root.addChild(groupAttach);
            }
            // The root is added once, after all its children are in place.
            tree.addNode(root);
            if (focusNode != null) {
                tree.focusNode(focusNode);
                // 程序化聚焦不会触发 treeNodeClick，需手动激活目标
                activateTarget(String.valueOf(focusNode.getId()), bizObjectNumber);
            } else {
                // 仍无可用节点（过滤或扫描空等）
                enterEmptyTargetState();
            }
            return;
        }
        // 无数据源分录或业务对象为空
        enterEmptyTargetState();
    }

    /**
     * 无目标上下文：清空级联下拉、清空表头展示字段并切回查询条件页签.
     */
    private void enterEmptyTargetState() {
        // Clearing happens with no current row context. syncHeaderDisplayFields(null) clears the
        // header copies, and the condition tab is forced active.
        clearDownstreamCascade();
        syncHeaderDisplayFields(null);
        activateConditionTab(true);
    }

    // ===== 左侧目标树 =====

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Object nodeId = e.getNodeId();
        if (nodeId == null) {
            return;
        }
        String newNodeId = String.valueOf(nodeId);
        // The old id is read before it is overwritten, so the repeat-click check below compares
        // against the previous click.
        String oldNodeId = this.getPageCache().get("pds_ds_tree_cur_node");
        this.getPageCache().put("pds_ds_tree_cur_node", newNodeId);
        // 点中"根/3大分组"节点只同步当前节点,不触发行切换
        if (TREE_ROOT_ID.equals(newNodeId)
                || "group_entry".equals(newNodeId)
                || "group_attach".equals(newNodeId)
                || "group_field".equals(newNodeId)) {
            return;
        }
        // 同一节点重复点击直接跳过
        if (newNodeId.equals(oldNodeId)) {
            return;
        }
        // The main bill number is re-read from the bizobject field on every click.
        activateTarget(newNodeId, getMainBillNumber());
    }

    /**
     * 激活节点对应的数据源分录行并刷新下游; 找不到行时进入空目标状态
     * @param nodeId 节点 ID
     * @param mainBill 当前主单据
     */
    private void activateTarget(String nodeId, String mainBill) {
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        // Step1. 查找行 如果没有, 退化为空状态
        int row = PdsDataSourceEntryHelper.findEntryRowByNodeId(this.getModel(), nodeId);
        if (row < 0) {
            enterEmptyTargetState();
            return;
        }
        // Step2. 切换当前行, 补齐目标类型 + valuetype
        this.getModel().setEntryCurrentRowIndex("entryentity", row);
        fillDefaultsForCurrentRow();
        // Step3. 下游级联
        DynamicObject curRow = getCurrentEntryRow();
        fillCascadeCombos(curRow, mainBill);
        // Step4. 从当前行加载子分录快照
        loadSnapshotFromModel(curRow == null ? null : curRow.getString("srcbizobject.number"));
        // Step5. 同步表头展示字段
        syncHeaderDisplayFields(curRow);
        // Step6. 切换页签可见性与默认激活
        updateTabVisibilityByTargetType();
        // The condition tab is forced active whether or not a source business object is set.
        activateConditionTab(true);
    }

    /**
     * 为当前行补齐缺失的 targettype 与 valuetype 默认值
     */
    private void fillDefaultsForCurrentRow() {
        IDataModel model = this.getModel();
        int r = model.getEntryCurrentRowIndex("entryentity");
        // Guards against a stale current index, for example after rows were deleted.
        if (r < 0 || r >= model.getEntryRowCount("entryentity")) {
            return;
        }
        DynamicObject row = model.getEntryRowEntity("entryentity", r);
        if (row == null) {
            return;
        }
        String targetKey = row.getString("targetkey");
        // setValue 触发的插件事件抑制
        writingByPlugin = true;
        try {
            // targettype 为空时按 targetkey 查找目标补齐
            if (StringUtils.isBlank(row.getString("targettype")) && StringUtils.isNotBlank(targetKey)) {
                String fallback = resolveTargetType(targetKey);
                if (StringUtils.isNotBlank(fallback)) {
                    model.setValue("targettype", fallback, r);
                }
            }
            if (StringUtils.isBlank(row.getString("valuetype"))) {
                // An empty valuetype always defaults to "1".
                model.setValue("valuetype", "1", r);
            }
        } finally {
            writingByPlugin = false;
        }
        // 补丁回写不应被外层保存判定为真实修改
        model.setDataChanged(false);
    }

    /**
     * 按当前主单据 + targetkey 查找目标, 命中即返回其 type
     */
    private String resolveTargetType(String targetKey) {
        PdsTargetScanUtils.PdsTarget t = PdsDataSourceEditHelper.findTargetByKey(getMainBillNumber(), targetKey);
        // Returns null when no target with this key exists under the current main bill.
        return t == null ? null : t.getType();
    }

    private void clearDownstreamCascade() {
        // The same downstream combo list is cleared here and filled by fillCascadeCombos.
        PdsDataSourceCascadeHelper.clearDownstreamCascade(getView(), this.getPageCache(), DOWNSTREAM_COMBOS);
    }

    /**
     * 按主单据填充下拉组件
     */
    private void fillMainBillCombos(String mainBill) {
        PdsDataSourceCascadeHelper.fillMainBillCombos(getView(), this.getPageCache(), mainBill);
    }

    /**
     * 按当前行填充级联下拉组件
     */
    private void fillCascadeCombos(DynamicObject row, String mainBill) {
        // With no current row, the combos keep their previous items.
        if (row == null) {
            return;
        }
        PdsDataSourceCascadeHelper.fillCascadeCombos(
                getView(), this.getModel(), this.getPageCache(), row, mainBill, DOWNSTREAM_COMBOS);
        // 未选来源业务对象时切回查询条件页签
        activateConditionTab(false);
    }

    /**
     * 激活查询条件页签
     * @param forceActivateCondition true=强制切回查询条件页签;false=仅未选 srcbizobject 时切
     */
    private void activateConditionTab(boolean forceActivateCondition) {
        Object rowSrc = getCurrentRowValue("srcbizobject");
        // Only a DynamicObject counts as set. A missing row or a null value both give false.
        boolean hasSrc = rowSrc instanceof DynamicObject;
        // Example: with forceActivateCondition false and a srcbizobject set, the current tab is
        // left as it is.
        if (!forceActivateCondition && hasSrc) {
            return;
        }
        Tab tab = getView().getControl("tabap");
        if (tab == null) {
            return;
        }
        tab.activeTab("tabpageap");
    }

    /**
     * 按当前行 targettype 控制第二/三 Tab 可见性（2=附件）.
     */
    private void updateTabVisibilityByTargetType() {
        DynamicObject row = getCurrentEntryRow();
        if (row == null) {
            return;
        }
        String tt = row.getString("targettype");
        // Only targettype "2" is treated as an attachment. Any other value, including empty, shows
        // tabpageap2 and hides tabpageap3, so exactly one of the two pages is visible.
        boolean isAttach = "2".equals(tt);
        getView().setVisible(!isAttach, "tabpageap2");
        getView().setVisible(isAttach, "tabpageap3");
    }

    // ===== 切换目标时从模型加载展示 =====

    /**
     * 从当前行的 json 列加载子分录快照, 再刷新过滤条件
     */
    private void loadSnapshotFromModel(String srcBizObject) {
        DynamicObject row = getCurrentEntryRow();
        if (row == null) {
            // With no row, only the filter grid is reset, and the sub-entry grids keep whatever
            // they show.
            PdsDataSourceEditHelper.refreshFilterGridEntity(getView(), null);
            return;
        }
        writingByPlugin = true;
        try {
            // The grids are emptied before loading so that rows of the previous target do not stay
            // behind. All writes happen under the mute flag.
            PdsDataSourceEntryHelper.deleteAllSubEntryRows(getView(), this.getModel());
            PdsDataSourceEditHelper.loadSubEntryFromJson(this.getModel(), getView(),
                    "entry_match", row.getString("match_json"), PdsDataSourceConstant.MATCH_FIELDS);
            PdsDataSourceEditHelper.loadSubEntryFromJson(this.getModel(), getView(),
                    "entry_field", row.getString("field_json"), PdsDataSourceConstant.FIELD_FIELDS);
            PdsDataSourceEditHelper.loadSubEntryFromJson(this.getModel(), getView(),
                    "entry_attach", row.getString("attach_json"), PdsDataSourceConstant.ATTACH_FIELDS);
        } finally {
            writingByPlugin = false;
        }
        // 加载过滤条件
        PdsDataSourceEditHelper.loadFilterGridFromModel(getView(), this.getModel(), srcBizObject, row);
        // 合并重载 srcattfield 下拉选项
        PdsDataSourceCascadeHelper.reloadSrcAttFieldItemsMerged(getView(), this.getModel());
        // 加载过程不计为修改
        this.getModel().setDataChanged(false);
    }

    /**
     * 重新加载当前行的默认值、级联下拉与子分录快照.
     */
    private void reloadCurrentSnapshot() {
        DynamicObject row = getCurrentEntryRow();
        if (row == null) {
            return;
        }
        String mainBill = getMainBillNumber();
        // Same steps as activateTarget's steps 2 to 4, without the header sync and the tab
        // changes.
        fillDefaultsForCurrentRow();
        fillCascadeCombos(row, mainBill);
        loadSnapshotFromModel(row.getString("srcbizobject.number"));
    }

    // ===== 小工具 =====

    private String getMainBillNumber() {
        DynamicObject obj = this.getModel().getDataEntity();
        if (obj == null) {
            return null;
        }
        // The "main bill" number comes from bizobject, not from mainobject. It is null when the
        // data entity or bizobject is missing.
        DynamicObject bo = obj.getDynamicObject("bizobject");
        return bo == null ? null : bo.getString("number");
    }

    private DynamicObject getCurrentEntryRow() {
        return PdsDataSourceEntryHelper.getCurrentEntryRow(this.getModel());
    }

    private Object getCurrentRowValue(String fieldKey) {
        DynamicObject row = getCurrentEntryRow();
        return row == null ? null : row.get(fieldKey);
    }

    /**
     * 将当前分录行的展示字段同步到表头; row 为 null 时清空
     */
    private void syncHeaderDisplayFields(DynamicObject row) {
        PdsDataSourceHeadDisplayHelper.sync(getView(), this.getModel(), row);
    }

    /** 以初始化模式赋值, 不触发属性变更事件 */
    private void setValueInInitMode(String key, Object value) {
        IDataModel model = this.getModel();
        // endInit sits in finally, so the model always leaves init mode, even when setValue
        // throws.
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        // 刷新界面并清除修改标记
        getView().updateView(key);
        // This clears dataChanged for the whole model, not only for this key.
        model.setDataChanged(false);
    }

    private void deleteAllEntryRows(String entryKey) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // Indices 0..n-1 are passed in one call. Example: 3 rows give {0,1,2}, so the collection
        // empties in one call instead of shifting indices on each single delete.
        int[] idx = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            idx[i] = i;
        }
        this.getModel().deleteEntryRows(entryKey, idx);
    }

    // ===== 数据源分录新增编辑删除按钮: 弹框逻辑 =====

    /**
     * 主键为空、空串或 0 视为未保存
     * @return true 单据未保存
     */
    private boolean isBillUnsaved() {
        Object pk = this.getModel().getDataEntity().getPkValue();
        if (pk == null) {
            return true;
        }
        // Example: a Long key of 0 becomes "0" and counts as unsaved, as does a null key.
        String s = String.valueOf(pk);
        return s.isEmpty() || "0".equals(s);
    }

    /**
     * 操作数据源分录前的校验: 主单据未保存时提示
     * @return true 表示已提示并阻断操作
     */
    private boolean blockIfUnsaved() {
        if (!isBillUnsaved()) {
            return false;
        }
        getView().showTipNotification(
                ResManager.loadKDString("请先保存数据源主单据，再操作数据源分录。",
                        "PdsDataSourceEdit_13", I18N_MODULE));
        // Returns true once the tip is shown, so callers just return without doing anything.
        return true;
    }

    /**
     * 弹出动态表单 pds_datasource_edit 维护数据源分录
     * @param initValues 初始值 map, 可为 null
     */
    private void openDataSourceEditDlg(Map<String, Object> initValues) {
        if (blockIfUnsaved()) {
            return;
        }
        String bizObj = getMainBillNumber();
        // The business object number is required, because the dialog receives it as the
        // "bizobject" parameter.
        if (StringUtils.isBlank(bizObj)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择主单据。", "PdsDataSourceEdit_5", I18N_MODULE));
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pds_datasource_edit");
        p.getOpenStyle().setShowType(ShowType.Modal);
        // 传入业务对象与主对象编码
        p.setCustomParam("bizobject", bizObj);
        Object mainObjVal = this.getModel().getValue("mainobject");
        if (mainObjVal instanceof DynamicObject) {
            String mainNumber = ((DynamicObject) mainObjVal).getString("number");
            if (StringUtils.isNotBlank(mainNumber)) {
                // mainobject is only passed when a number exists.
                p.setCustomParam("mainobject", mainNumber);
            }
        }
        Object entryTypeVal = this.getModel().getValue("entrytype");
        // entrytype may be any value type; it is stringified with String.valueOf.
        String entryTypeStr = entryTypeVal == null ? null : String.valueOf(entryTypeVal);
        if (StringUtils.isNotBlank(entryTypeStr)) {
            p.setCustomParam("entrytype", entryTypeStr);
            // For "new", the map is only created when an entry type exists, so with no entry type
            // initValues stays null.
            if (initValues == null) {
                initValues = new LinkedHashMap<>();
            }
            // initValues 未指定分录类型时补上
            if (initValues.get("entrytype") == null) {
                initValues.put("entrytype", entryTypeStr);
            }
        }
        // 解析当前分组的目标类型
        String tt = PdsDataSourceEntryHelper.resolveCurrentGroupTargetType(
                this.getModel(), this.getPageCache(), initValues);
        if (StringUtils.isNotBlank(tt)) {
            p.setCustomParam("targetType", tt);
        }
        // editTargetKey and editEntryId are only sent when the map carries them. A plain "new"
        // sends at most the entry type.
        if (initValues != null && !initValues.isEmpty()) {
            p.setCustomParam("initValues", initValues);
            Object tk = initValues.get("targetkey");
            if (tk != null) {
                p.setCustomParam("editTargetKey", tk);
            }
            Object eid = initValues.get("editEntryId");
            if (eid != null) {
                p.setCustomParam("editEntryId", eid);
            }
        }
        // 已存在的目标名称集合
        p.setCustomParam("existingTargetNames",
                PdsDataSourceEntryHelper.collectExistingTargetNames(this.getModel(), initValues));
        // The action id must match the one checked in closedCallBack, or the write-back never
        // runs.
        p.setCloseCallBack(new CloseCallBack(this, "cb_datasource_edit"));
        getView().showForm(p);
    }

    /**
     * 编辑当前分录行: 把当前行属性作为 initValues 打开弹框
     */
    private void openDataSourceEditDlgForCurrent() {
        if (blockIfUnsaved()) {
            return;
        }
        // The row is the one made current by the last activateTarget or write-back.
        DynamicObject row = getCurrentEntryRow();
        if (row == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先在左树选择一条数据源。", "PdsDataSourceEdit_6", I18N_MODULE));
            return;
        }
        Map<String, Object> init = new LinkedHashMap<>(32);
        Object entryTypeVal = this.getModel().getValue("entrytype");
        if (entryTypeVal != null && StringUtils.isNotBlank(String.valueOf(entryTypeVal))) {
            init.put("entrytype", String.valueOf(entryTypeVal));
        }
        // Both the entity primary key (entryid) and, below, the positive id (editEntryId) are
        // sent.
        init.put("entryid", row.getPkValue());
        init.put("targetkey", row.getString("targetkey"));
        init.put("targettype", row.getString("targettype"));
        init.put("targetname", row.getString("targetname"));
        init.put("valuetype", row.getString("valuetype"));
        // Reference fields are sent as ids: srcbizobject as a string, extplugin and orderby as
        // longs.
        init.put("srcbizobject", row.getString("srcbizobject.id"));
        init.put("extplugin", row.getLong("extplugin.id"));
        init.put("orderby", row.getLong("orderby.id"));
        init.put("sourcekey", row.getString("sourcekey"));
        init.put("mainkey", row.getString("mainkey"));
        init.put("sourceenable", row.getBoolean("sourceenable"));
        init.put("condition", row.getString("condition"));
        // 子分录快照
        init.put("match_json", row.getString("match_json"));
        init.put("field_json", row.getString("field_json"));
        init.put("attach_json", row.getString("attach_json"));
        // 已保存的行传入分录 id 作为编辑标识
        long eid = row.getLong("id");
        // Only a positive id is sent as editEntryId. A row without a stored id gets none.
        if (eid > 0) {
            init.put("editEntryId", eid);
        }
        openDataSourceEditDlg(init);
    }

    /**
     * 删除当前选中的数据源分录及其子分录
     */
    private void deleteCurrentDataSource() {
        if (blockIfUnsaved()) {
            return;
        }
        IDataModel model = this.getModel();
        int r = model.getEntryCurrentRowIndex("entryentity");
        // Index bounds check, so a stale or missing current row shows the tip instead of failing.
        if (r < 0 || r >= model.getEntryRowCount("entryentity")) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先在左树选择一条数据源。", "PdsDataSourceEdit_6", I18N_MODULE));
            return;
        }
        // 删除前记录目标信息, 用于修改标记
        DynamicObject row = model.getEntryRowEntity("entryentity", r);
        String targetKey = row == null ? null : row.getString("targetkey");
        String targetName = row == null ? null : row.getString("targetname");
        writingByPlugin = true;
        try {
            // Sub-entry grids are emptied first, then the row is removed, all under the mute flag.
            PdsDataSourceEntryHelper.deleteAllSubEntryRows(getView(), model);
            model.deleteEntryRow("entryentity", r);
        } finally {
            writingByPlugin = false;
        }
        // The deletion is marked against the removed target's name, under the "entry" tab.
        markTargetModified(targetName, "entry");
        // The cached node id may point to the deleted row. The rebuild then finds no such leaf and
        // uses the default focus.
        this.rebuildLeftTreeFromEntry(getMainBillNumber(), null);
    }

    // ===== 弹框回调 =====

    /**
     * 弹框关闭回调: 返回数据 {@code confirmed=true} 时写回分录
     * @param event 弹框关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 只处理数据源编辑弹框的关闭回调
        if (!"cb_datasource_edit".equals(event.getActionId())) {
            return;
        }
        Object ret = event.getReturnData();
        // A non-Map return value, including null when the dialog is simply closed, ends up as null
        // and is ignored.
        Map<String, Object> dto = (ret instanceof Map) ? (Map<String, Object>) ret : null;
        // Only Boolean.TRUE counts. A string "true" would not trigger the write-back.
        if (dto != null && Boolean.TRUE.equals(dto.get("confirmed"))) {
            applyEditDtoToEntry(dto);
        }
    }

    /**
     * 将弹框返回数据写回数据源分录并重建左树
     * @param dto 表单数据
     */
    private void applyEditDtoToEntry(Map<String, Object> dto) {
        IDataModel model = this.getModel();
        String newTargetKey = PdsDataSourceEditHelper.toStr(dto.get("targetkey"));
        if (StringUtils.isBlank(newTargetKey)) {
            // A blank targetkey writes nothing and just refreshes the current row's display.
            reloadCurrentSnapshot();
            return;
        }
        // 定位写回行
        int row = PdsDataSourceEntryHelper.locateEntryRowForDto(model, getView(), dto, newTargetKey);
        if (row < 0) {
            reloadCurrentSnapshot();
            return;
        }
        DynamicObject oldRow = model.getEntryRowEntity("entryentity", row);
        // 关键字段是否变化
        boolean keyChanged = PdsDataSourceEditHelper.keyFieldsChanged(oldRow, dto);
        String dtoTargetName = PdsDataSourceEditHelper.toStr(dto.get("targetName"));
        // 写回前将分录和子分录的修改内容 diff 放入 pageCache（oldRow 即为写回行）
        PdsDataSourceEntryHelper.markJsonDiffs(this.getPageCache(), oldRow, dto, dtoTargetName, keyChanged);
        writingByPlugin = true;
        try {
            PdsDataSourceEntryHelper.writeDtoToRow(model, row, dto, newTargetKey);
            if (keyChanged) {
                // Only when a key field changed are the row's dependent values cleared, before the
                // new sub-snapshots are written.
                PdsDataSourceEntryHelper.clearRowOnKeyChange(getView(), model, row);
            }
            PdsDataSourceEntryHelper.writeSubSnapshotToRow(model, row, dto);
        } finally {
            writingByPlugin = false;
        }
        // 切到写回行并记录其节点 ID, 重建左树时聚焦该节点
        model.setEntryCurrentRowIndex("entryentity", row);
        DynamicObject curRow = model.getEntryRowEntity("entryentity", row);
        String targetNodeId = curRow == null
                ? null
                : PdsDataSourceTreeBuilder.buildNodeId(curRow, row);
        if (targetNodeId != null) {
            this.getPageCache().put("pds_ds_tree_cur_node", targetNodeId);
        }
        // 重建左树并聚焦写回行
        this.rebuildLeftTreeFromEntry(getMainBillNumber(), null, targetNodeId);
    }

}
