/*
 * Switches an open report edit page to another configuration by reusing the page's own
 * load-and-render flow. process reads the target config id and the edit page from the extension
 * context and runs the switch. It writes a true or false result back into the same context.
 * executeSwitchToConfig loads the config and restores the data source context cached for the view.
 * It then shows either flex_spread or flex_entry, recovers source data for the open mode, refills
 * form fields, may queue reusable rows, and renders. The reuse check must run before loadAndRender
 * because it compares against the previous configuration that the edit page still holds.
 */
package kd.scm.pds.formplugin.edit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.spread.PdsSpreadCacheManager;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadMatrixConfigLoader;
import kd.scm.pds.common.spread.PdsSpreadViewSwitchUtils;

/**
 * 编辑页面切换配置视图 — 扩展插件处理器
 * 切换开关（flex_spread/flex_entry 的 setVisible）由 handler 完成，
 * 仅复用已有的数据加载和渲染流程。
 */
public class PdsSpreadViewSwitchHandler implements IExtPluginHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext ctx) {
		long configId = PdsSpreadHelper.getSwitchConfigId(ctx);
		Object editRef = PdsSpreadHelper.getSwitchEditRef(ctx);
		// A null reference also fails this instanceof test, so a missing edit page is reported as
		// false without any further work.
		if (!(editRef instanceof PdsSpreadReportEdit)) {
			PdsSpreadHelper.setSwitchResult(ctx, false);
			return;
		}
		PdsSpreadReportEdit edit = (PdsSpreadReportEdit) editRef;
		boolean result = executeSwitchToConfig(configId, edit);
		PdsSpreadHelper.setSwitchResult(ctx, result);
	}

	/**
	 * 执行配置切换：加载新配置 → 恢复数据源上下文 → 控制开关 → 恢复数据 → 加载并渲染
	 * @return true 切换成功，false 切换失败
	 */
	private boolean executeSwitchToConfig(long configId, PdsSpreadReportEdit edit) {
		// 1. 加载新配置
		PdsSpreadFullConfig newConfig = PdsSpreadMatrixConfigLoader.loadById(configId);
		// Failing here returns before any visibility change, so the page keeps its current view.
		if (newConfig == null) {
			edit.getView().showTipNotification(
					ResManager.loadKDString("配置加载失败，请检查配置数据。", "PdsSpreadViewSwitchHandler_0", "scm-pds-formplugin", new Object[0]));
			return false;
		}

		// 2. 恢复数据源上下文
		PdsSpreadCacheManager.DataSourceContext dsCtx =
				PdsSpreadCacheManager.restoreDataSourceContext(edit.getView());
		// A missing cached context also aborts before the containers are toggled, leaving the view
		// untouched.
		if (dsCtx == null) {
			edit.getView().showTipNotification(
					ResManager.loadKDString("数据源上下文丢失，请关闭后重新打开。", "PdsSpreadViewSwitchHandler_1", "scm-pds-formplugin", new Object[0]));
			return false;
		}

		// 3. 根据新配置的 isSpreadMode 控制 flex 显隐
		if (newConfig.isSpreadMode()) {
			edit.getView().setVisible(true, "flex_spread");
			edit.getView().setVisible(false, "flex_entry");
		} else {
			edit.getView().setVisible(false, "flex_spread");
			edit.getView().setVisible(true, "flex_entry");
		}

		// 4. 恢复数据（根据数据源方式）
		List<DynamicObject> sourceObjs = null;
		QFilter[] qfilters = null;
		// Only withData and fromList recover data; any other mode, such as preview, passes both
		// sourceObjs and qfilters as null to loadAndRender.
		String openMode = dsCtx.getOpenMode();

		if ("withData".equals(openMode)) {
			sourceObjs = dsCtx.recoverSourceObjs(edit.getView(), newConfig);
		} else if ("fromList".equals(openMode)) {
			qfilters = dsCtx.recoverQFilters(newConfig);
		}

		// 5. 构造 params 填充表单字段
		Map<String, Object> syntheticParams = new HashMap<>(4);
		DynamicObject projectObj =
				PdsSpreadViewSwitchUtils.reloadProjectObj(dsCtx.getProjectObjId());
		if (projectObj != null) {
			syntheticParams.put("spreadProjectObj", projectObj);
		}
		edit.setFormFieldsFromParams(syntheticParams, newConfig);

		// 6. 切入 entry 时尝试复用上次加载的数据。
		//    条件：旧配置为 entry（useEntryGridMode=true）+ 新配置为 entry + 同 entityKey + fromList。
		//    命中后通过 setPendingReuseDataList 注入待复用列表。
		tryReuseLastLoadedDataList(edit, newConfig, openMode);

		// 7. 加载并渲染
		edit.loadAndRender(newConfig, sourceObjs, qfilters);

		// 8. preview 模式下，在渲染之后重新设置预览模式并更新工具栏可见性
		if ("preview".equals(openMode)) {
			// Without an extension context, the preview flag is skipped, but toolbar visibility is
			// still updated.
			ExtPluginContext extCtx = edit.getExtCtx();
			if (extCtx != null) {
				PdsSpreadHelper.setPreviewMode(extCtx, true);
			}
			edit.updateToolbarVisibility();
		}

		// 9. 非 entry 表格模式下，写入页面缓存并标记当前配置的筛选标识
		if (!edit.isUseEntryGridMode() && edit.getExtCtx() != null) {
			edit.persistToPageCache();
			edit.markEntryFilter(newConfig);
		}

		// Once both early checks pass, nothing later makes the switch report false.
		return true;
	}

	/**
	 * 切入 entry 配置时，若旧配置也是 entry 且 entityKey 相同，
	 * 则取出上次加载数据列表，标记为待复用。
	 *
	 * <p>仅复用 fromList 方式下的数据。</p>
	 *
	 * @param edit        当前编辑页（读取旧 entityKey + 旧配置）
	 * @param newConfig   切换后的新配置
	 * @param openMode    数据源打开方式
	 */
	private static void tryReuseLastLoadedDataList(PdsSpreadReportEdit edit,
			PdsSpreadFullConfig newConfig, String openMode) {
		// 仅 entry 配置才会复用
		if (newConfig.isSpreadMode() || !edit.isUseEntryGridMode()) {
			// Both the new config and the page's current mode must be entry; since loadAndRender
			// has not run yet, isUseEntryGridMode still reflects the previous view, so a
			// spread-to-entry switch returns here.
			return;
		}
		// 仅 fromList 方式允许复用
		if (!"fromList".equals(openMode)) {
			return;
		}
		PdsSpreadFullConfig oldConfig = edit.getEntryGridFullConfig();
		if (oldConfig == null) {
			return;
		}
		String oldEntity = oldConfig.getEntityKey();
		String newEntity = newConfig.getEntityKey();
		// A null old key never matches; the keys must be equal so that the cached rows belong to
		// the same entity.
		if (oldEntity == null || !oldEntity.equals(newEntity)) {
			return;
		}
		List<Map<String, Object>> reuse = edit.peekLastLoadedDataList();
		// A null or empty list leaves no pending reuse list set.
		if (reuse == null || reuse.isEmpty()) {
			return;
		}
		edit.setPendingReuseDataList(reuse);
	}
}
