/*
 * Intercepts the "spreadreport" operation, cancels it and opens the spread report page instead,
 * along one of three paths. On a config page it previews the selected or current config. On a bill
 * list it loads the config by the first selected bill's project and passes a primary-key filter.
 * On an edit page it passes the in-memory entry rows. Every path ends in doOpenReport, which
 * caches the runtime parameters through PdsSpreadCacheManager and stores the entry entity key in
 * the page cache. When a list or edit opening closes with return data, closedCallBack hands it to
 * handleReturn. On an edit page that reads the cached key back, applies the scoring input control
 * to scored rows by reflection, and refreshes the entry grid.
 */
package kd.scm.pds.formplugin.edit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.spread.PdsSpreadCacheManager;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadMatrixConfigLoader;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsSpreadReportCall extends AbstractFormPlugin {

	private static final String OP_SPREAD_REPORT = "spreadreport";

	private static final String CALLBACK_SPREAD = "spreadReportCallback";

	/**
	 * Control key of the bill list; whether this control can be fetched is the only test
	 * isListPage uses to tell a list page from an edit page.
	 */
	private static final String LIST_KEY = "billlistap";

	/**
	 * Page-cache key written by doOpenReport and read back by handleReturn, since the plugin keeps
	 * no fields of its own between opening the report and its close callback.
	 */
	private static final String PAGE_KEY_ENTRY_ENTITY_KEY = "spreadEntryEntityKey";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		super.beforeDoOperation(args);

		// Cancelling after opening stops the platform from also running the operation, so the
		// report page is its only effect.
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (OP_SPREAD_REPORT.equals(opKey)) {
			openSpreadReport();
			args.setCancel(true);
		}
	}

	/**
	 * The config check comes first, so a config list, recognised by its billFormId, goes to
	 * preview even though it too is a list.
	 */
	private void openSpreadReport() {

		// 场景1：配置单据页面
		if (isConfigPage()) {
			openPreview();
			return;
		}

		// 场景3：列表页打开 → 用 filter 接口取数，不修改单据对象
		if (isListPage()) {
			openFromList();
			return;
		}

		// 场景2：业务单据编辑页打开 → 从 getModel().getEntryEntity() 取数
		openWithData(getView().getEntityId());
	}

	/**
	 * True when the form is the config entity itself, or a list whose bill form is the config
	 * entity.
	 */
	private boolean isConfigPage() {
		String entityId = getView().getEntityId();
		if ("pds_spreadconfig".equals(entityId)) {
			return true;
		}
		FormShowParameter param = getView().getFormShowParameter();
		if (param instanceof ListShowParameter) {
			String billFormId = ((ListShowParameter) param).getBillFormId();
			return "pds_spreadconfig".equals(billFormId);
		}
		return false;
	}

	/**
	 * 预览模式：从列表/表单获取配置主键，加载完整配置，以预览模式打开伸缩报表页面。
	 */
	private void openPreview() {
		Object pkId = getConfigPkId();
		// getConfigPkId has already shown a tip when it yields null, except when the edit lookup
		// threw.
		if (pkId == null) return;

		// 加载完整配置
		PdsSpreadFullConfig fullConfig = PdsSpreadMatrixConfigLoader.loadById(pkId);
		if (fullConfig == null) {
			showConfigLoadFailed();
			return;
		}

		// A preview carries no source rows and gets no close callback, so closing it never reaches
		// handleReturn.
		Map<String, Object> runtimeParams = new HashMap<>(4);
		runtimeParams.put("spreadFullConfig", fullConfig);
		runtimeParams.put("previewMode", Boolean.TRUE);
		runtimeParams.put("openMode", "preview");
		doOpenReport(fullConfig, runtimeParams, null);
	}

	/**
	 * 获取配置主键：优先从列表获取选中行，失败时从表单模型获取。
	 * @return 配置主键，null 表示无法获取
	 */
	private Object getConfigPkId() {
		// A null from the list step, whether there is no list control or no selection, falls
		// through to the edit model.
		Object pkId = tryGetPkFromList();
		if (pkId != null) return pkId;
		return tryGetPkFromEdit();
	}

	/** 尝试从列表获取选中行的主键值 */
	private Object tryGetPkFromList() {
		BillList billList = tryGetBillList();
		if (billList == null) return null;
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows != null && !rows.isEmpty()) {
			// Only the first selected row is used, even when several rows are selected.
			return rows.get(0).getPrimaryKeyValue();
		}
		getView().showTipNotification(
				ResManager.loadKDString("请选择一条配置记录。",
						"PdsSpreadReportCall_1", "scm-pds-formplugin", new Object[0]));
		return null;
	}

	/** 尝试从表单模型获取当前数据实体的主键值 */
	private Object tryGetPkFromEdit() {
		try {
			Object pkId = getModel().getDataEntity().getPkValue();
			// An unsaved record has primary key 0 and gets the save tip. A non-numeric key makes
			// parseLong throw, and that returns null with no tip.
			if (pkId != null && 0L != Long.parseLong(pkId.toString())) {
				return pkId;
			}
			getView().showTipNotification(
					ResManager.loadKDString("请先保存当前记录。",
							"PdsSpreadReportCall_2", "scm-pds-formplugin", new Object[0]));
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 业务单据编辑页打开伸缩报表：从当前单据取 project，加载匹配的配置后打开。
	 */
	private void openWithData(String entityKey) {
		// 从内存 DataModel 取 project → loadByEntity(projectObj)
		DynamicObject projectObj = getProjectObjFromBill();
		// projectObj may be null here and is passed to the loader as it is.
		PdsSpreadFullConfig fullConfig = PdsSpreadMatrixConfigLoader.loadByEntity(entityKey, projectObj);
		if (fullConfig == null) {
			showNoConfigFound();
			return;
		}
		doOpenWithDataDirect(fullConfig, entityKey, projectObj);
	}

	/**
	 * 使用已加载的配置，从表单分录取行数据并打开伸缩报表；无数据时提示。
	 */
	private void doOpenWithDataDirect(PdsSpreadFullConfig fullConfig, String entityKey,
			DynamicObject projectObj) {
		if (fullConfig == null) {
			return;
		}
		// 解析界面标题
		resolveTitle(fullConfig, entityKey);
		Map<String, Object> runtimeParams = new HashMap<>(8);
		runtimeParams.put("spreadFullConfig", fullConfig);
		runtimeParams.put("openMode", "withData");
		if (projectObj != null) {
			runtimeParams.put("spreadProjectObj", projectObj);
		}

		String entryKey = fullConfig.getEntryEntityKey();
		// Rows are read by the config's entry entity key, not by the bill's entity id.
		DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
		List<DynamicObject> sourceList = null;
		if (rows != null && !rows.isEmpty()) {
			// With an entry-status field, only rows kept by PdsSpreadCacheManager's status filter
			// are sent. Otherwise a copy of all rows is sent. For example, five rows that all fail
			// the filter leave an empty list and show the no-data tip.
			if (hasEntryStatusField(fullConfig)) {
				sourceList = filterByEntryStatus(rows);
			} else {
				sourceList = new ArrayList<>(rows);
			}
		}
		if (sourceList == null || sourceList.isEmpty()) {
			showNoData();
			return;
		}
		// 传递分录行数据
		runtimeParams.put("spreadSourceObjs", sourceList);

		CloseCallBack cb = new CloseCallBack(this, CALLBACK_SPREAD);
		doOpenReport(fullConfig, runtimeParams, cb);
	}

	/**
	 * 判断当前是否为列表页（不是编辑页）。
	 */
	private boolean isListPage() {
		return tryGetBillList() != null;
	}

	/**
	 * 列表页打开伸缩报表：
	 * 1. 取选中行主键，按首行单据的 project 加载配置
	 * 2. 构建主键过滤条件（需要时追加分录状态过滤）
	 * 3. 打开伸缩报表子页面
	 */
	private void openFromList() {
		String entityKey = getListEntityKey();
		// The key comes from the list's billFormId, or the view's entity id when the parameter is
		// not a ListShowParameter.
		if (entityKey == null || entityKey.isEmpty()) return;

		// 获取选中行的 pkId
		Object[] pkIds = getSelectedPkIds();
		// Null means there is no list control or no selection; in the second case the tip has
		// already been shown.
		if (pkIds == null) return;

		// 预查一条业务单据获取 project → 加载配置
		DynamicObject projectObj = loadProjectObjFromPk(pkIds[0], entityKey);
		PdsSpreadFullConfig fullConfig = PdsSpreadMatrixConfigLoader.loadByEntity(entityKey, projectObj);
		if (fullConfig == null) {
			showNoConfigFound();
			return;
		}

		// 构建过滤条件
		QFilter pkFilter = new QFilter("id", "in", pkIds);
		QFilter[] qfilters;
		if (hasEntryStatusField(fullConfig)) {
			qfilters = new QFilter[]{pkFilter, PdsSpreadCacheManager.buildEntryStatusQFilter()};
		} else {
			qfilters = new QFilter[]{pkFilter};
		}

		// 使用已有配置直接检查 + 打开
		doOpenFromListDirect(fullConfig, entityKey, projectObj, qfilters, pkIds);
	}

	/**
	 * 获取列表中选中行的 pkId 数组。
	 */
	private Object[] getSelectedPkIds() {
		BillList billList = tryGetBillList();
		if (billList == null) return null;
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要分析的数据。",
							"PdsSpreadReportCall_5", "scm-pds-formplugin", new Object[0]));
			return null;
		}
		// Keys keep the selection order; pkIds[0] is the bill whose project selects the config.
		Object[] ids = new Object[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			ids[i] = rows.get(i).getPrimaryKeyValue();
		}
		return ids;
	}

	/**
	 * 从 pkId 查询一条业务单据并提取 project 对象。
	 */
	private DynamicObject loadProjectObjFromPk(Object pkId, String entityKey) {
		// Loads the full bill by its key converted to long, only so that its project can be read.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(
				PdsCommonUtils.object2Long(pkId), entityKey);
		DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(obj);
		// Same identity rule as getProjectObjFromBill: getting the bill itself back means the bill
		// has no project.
		return (projectObj == obj) ? null : projectObj;
	}

	/**
	 * 从列表页直接打开：先检查过滤条件下是否有数据，有数据才打开。
	 */
	private void doOpenFromListDirect(PdsSpreadFullConfig fullConfig, String entityKey,
			DynamicObject projectObj, QFilter[] qfilters, Object[] pkIds) {
		if (fullConfig == null) return;

		// 解析界面标题
		resolveTitle(fullConfig, entityKey);

		// 检测：仅查询 id 字段判断是否有数据
		DynamicObjectCollection checkRows = QueryServiceHelper.query(
				fullConfig.getEntityKey(),
				"id",
				qfilters);
		if (checkRows == null || checkRows.isEmpty()) {
			showNoData();
			return;
		}

		Map<String, Object> runtimeParams = new HashMap<>(8);
		runtimeParams.put("spreadFullConfig", fullConfig);
		// The filters, not the rows, are handed on, so the report page loads the data itself and
		// no bill object here is changed.
		runtimeParams.put("spreadQFilters", qfilters);
		runtimeParams.put("openMode", "fromList");
		if (projectObj != null) {
			runtimeParams.put("spreadProjectObj", projectObj);
		}
		// 传递选中行 pkIds
		if (pkIds != null) {
			runtimeParams.put("pkIds", pkIds);
		}

		CloseCallBack cb = new CloseCallBack(this, CALLBACK_SPREAD);
		doOpenReport(fullConfig, runtimeParams, cb);
	}

	/**
	 * 从列表获取实体键：
	 * 1. 列表参数为 ListShowParameter 时取 billFormId
	 * 2. 兜底：使用 getView().getEntityId()
	 */
	private String getListEntityKey() {
		FormShowParameter param = getView().getFormShowParameter();
		if (param instanceof ListShowParameter) {
			return ((ListShowParameter) param).getBillFormId();
		}
		return getView().getEntityId();
	}

	/**
	 * 缓存运行时参数并打开伸缩报表子页面。
	 */
	private void doOpenReport(PdsSpreadFullConfig fullConfig, Map<String, Object> runtimeParams,
			CloseCallBack cb) {
		// 缓存运行时参数
		String cacheKey = PdsSpreadCacheManager.cacheParams(runtimeParams);

		// 缓存当前表单的分录 key，供关闭回调使用
		if (fullConfig.getEntryEntityKey() != null) {
			// Written only when the config has an entry key; otherwise any value stored by an
			// earlier opening is left in place.
			getView().getPageCache().put(PAGE_KEY_ENTRY_ENTITY_KEY, fullConfig.getEntryEntityKey());
		}

		Map<String, Object> paramMap = new HashMap<>(12);
		paramMap.put("spreadCacheKey", cacheKey);
		// 写入恢复用的种子参数
		PdsSpreadCacheManager.writeRecoverySeeds(paramMap, runtimeParams, fullConfig, getView());

		// Opens in a new main tab. cb is null for previews, so those never call back.
		OpenFormUtils.openDynamicPage(getView(), "pds_spreadreport", ShowType.MainNewTabPage, paramMap, cb);
	}

	private BillList tryGetBillList() {
		try {
			// Any failure, including a control of another type failing the cast, is read as "not a
			// list page".
			return (BillList) getView().getControl(LIST_KEY);
		} catch (Exception e) {
			return null;
		}
	}

	private void showConfigLoadFailed() {
		getView().showTipNotification(
				ResManager.loadKDString("配置加载失败，请检查配置数据。",
						"PdsSpreadReportCall_0", "scm-pds-formplugin", new Object[0]));
	}

	private void showNoConfigFound() {
		getView().showTipNotification(
				ResManager.loadKDString("未找到匹配的报表配置或配置已停用。",
						"PdsSpreadReportCall_3", "scm-pds-formplugin", new Object[0]));
	}

	private void showNoData() {
		getView().showTipNotification(
				ResManager.loadKDString("当前没有符合条件的数据，无法进行此操作。",
						"PdsSpreadReportCall_4", "scm-pds-formplugin", new Object[0]));
	}

	/** 从当前单据获取 project DynamicObject */
	private DynamicObject getProjectObjFromBill() {
		try {
			DynamicObject billObj = getModel().getDataEntity(true);
			DynamicObject projectObj = ExtFilterUtils.getProjectObjFromBillObj(billObj);
			// The helper returns the bill itself when it has no project, which means no project.
			return (projectObj == billObj) ? null : projectObj;
		} catch (Exception ignored) { return null; }
	}

	static boolean hasEntryStatusField(PdsSpreadFullConfig fullConfig) {
		return PdsSpreadCacheManager.hasEntryStatusField(fullConfig);
	}

	private List<DynamicObject> filterByEntryStatus(DynamicObjectCollection rows) {
		return PdsSpreadCacheManager.filterByEntryStatus(new ArrayList<>(rows));
	}

	/**
	 * 解析界面标题：取实体的显示名称写入配置。
	 */
	private void resolveTitle(PdsSpreadFullConfig fullConfig, String entityKey) {
		// 确定实体键：参数优先，兜底到 fullConfig
		String key = (entityKey != null && !entityKey.isEmpty())
				? entityKey
				: (fullConfig != null ? fullConfig.getEntityKey() : null);
		if (key == null || key.isEmpty()) return;
		try {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(key);
			if (entityType != null) {
				// setTitle changes the config object that is then cached with the runtime
				// parameters, so the report shows the entity's display name. On failure the
				// earlier title is kept.
				fullConfig.setTitle(entityType.getDisplayName().toString());
			}
		} catch (Exception ex) {
			// 获取实体显示名称失败时保留原标题
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (CALLBACK_SPREAD.equals(e.getActionId())) {
			handleReturn(e.getReturnData());
		}
	}

	/**
	 * 伸缩报表关闭后处理。
	 * 业务页面打开（非列表页）时：对已评分的分录行调用评分输入控制，并刷新分录视图。
	 */
	private void handleReturn(Object returnData) {
		// Null return data skips both the scoring control and the refresh.
		if (returnData == null) {
			return;
		}

		// 列表页打开时不回写
		if (isListPage()) {
			return;
		}

		// 业务页面打开：从 pageCache 获取分录 key
		String entryEntityKey = getView().getPageCache().get(PAGE_KEY_ENTRY_ENTITY_KEY);
		if (entryEntityKey != null && !entryEntityKey.isEmpty()) {
			try {
				// 通过反射调用 SRC 门面方法，PDS 不直接引用 SRC 类型
				IFormView view = getView();
				IDataModel model = view.getModel();
				int rowCount = model.getEntryRowCount(entryEntityKey);
				if (rowCount > 0) {
					DynamicObjectCollection rows = model.getEntryEntity(entryEntityKey);
					if (rows != null && !rows.isEmpty()
							&& rows.getDynamicObjectType().getProperties().get("scorerscored") != null) {
						// The facade is looked up once, before the loop. If the class or method is
						// absent, the exception is caught and the refresh below still runs.
						Class<?> facadeClass = Class.forName(
								"kd.scm.src.common.score.SrcScoreFacade");
						Method inputControlMethod = facadeClass.getMethod(
								"inputControl", IFormView.class, int.class);
						for (int i = 0; i < rowCount; i++) {
							Object scoredObj = model.getValue("scorerscored", i);
							// A Boolean is used as it is. Any other non-null value counts as
							// scored unless it trims to "0" or, ignoring case, "false". So "1" is
							// scored and " 0 " is not.
							boolean scored = scoredObj instanceof Boolean
									? (Boolean) scoredObj
									: (scoredObj != null
											&& !"0".equals(scoredObj.toString().trim())
											&& !"false".equalsIgnoreCase(scoredObj.toString().trim()));
							if (scored) {
								// Static call, so the target is null; the argument is the row
								// index.
								inputControlMethod.invoke(null, view, i);
							}
						}
					}
				}
			} catch (Exception e) {
				// 评分门面不可用时静默跳过，不阻塞后续刷新
			}

		}

		// 无论上面处理是否成功，都刷新视图
		if (entryEntityKey != null && !entryEntityKey.isEmpty()) {
			getView().updateView(entryEntityKey);
		}
	}

}
