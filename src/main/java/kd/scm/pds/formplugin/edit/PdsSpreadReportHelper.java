/*
 * Static helpers for the spread report page: backfilling header fields from runtime parameters,
 * finding a project through fallbacks, and setting toolbar and price-column visibility.
 * setFormFieldsFromParams calls resolveProjectObj, which may in turn query one project id through
 * queryFirstProjectId using any cached spreadQFilters. The remaining methods delegate to common
 * spread utilities or act only on the view and model passed in. Failed field writes, queries and
 * column toggles are swallowed, so a missing field leaves the page unchanged.
 */
package kd.scm.pds.formplugin.edit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;
import kd.scm.pds.common.spread.PdsSpreadDisplayConverter;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.spread.PdsSpreadViewSwitchUtils;

/**
 * 伸缩报表页面的静态工具方法。
 * 不持有 IFormView 引用，UI 操作均通过参数传入。
 */
final class PdsSpreadReportHelper {

	private PdsSpreadReportHelper() {
	}

	// 按运行时参数回填项目、业务对象和配置方案字段。
	static void setFormFieldsFromParams(IDataModel model, Map<String, Object> runtimeParams,
			PdsSpreadFullConfig fullConfig, List<DynamicObject> sourceObjs) {
		// 项目：DynamicObject 写 projectid，主键值写 projectid_id
		Object projectObj = resolveProjectObj(runtimeParams, fullConfig, sourceObjs);
		if (projectObj instanceof DynamicObject) {
			try {
				model.setValue("projectid", projectObj);
			} catch (Exception e) {
				// ignore
			}
		} else if (projectObj != null) {
			try {
				model.setValue("projectid_id", projectObj);
			} catch (Exception e) {
				// ignore
			}
		}
		// 业务对象
		if (fullConfig != null && PdsSpreadHelper.isNotBlank(fullConfig.getEntityKey())) {
			try {
				model.setValue("bizobject", fullConfig.getEntityKey());
			} catch (Exception e) {
				// ignore
			}
		}
		// 配置方案
		if (fullConfig != null && fullConfig.getConfigId() > 0) {
			try {
				model.setValue("configscheme", fullConfig.getConfigId());
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 兜底取 projectObj。优先级：
	 * <ol>
	 *   <li>runtimeParams 携带的 spreadProjectObj</li>
	 *   <li>sourceObjs 中首个非空的 project 字段</li>
	 *   <li>按 fullConfig.entityKey 查询出一个 project id</li>
	 * </ol>
	 */
	static Object resolveProjectObj(Map<String, Object> runtimeParams, PdsSpreadFullConfig fullConfig,
			List<DynamicObject> sourceObjs) {
		Object projectObj = runtimeParams != null ? runtimeParams.get("spreadProjectObj") : null;
		// A value that is not a DynamicObject, such as a missing key, falls through to the source
		// rows and then to the query.
		if (!(projectObj instanceof DynamicObject) && sourceObjs != null) {
			for (DynamicObject obj : sourceObjs) {
				try {
					// The first row with a non-null "project" wins. A row whose type lacks that
					// property throws and is skipped.
					DynamicObject proj = obj.getDynamicObject("project");
					if (proj != null) {
						projectObj = proj;
						break;
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		// 无 project 注入时，按配置 entityKey 直接查询出一个 project
		if (!(projectObj instanceof DynamicObject)
				&& fullConfig != null
				&& PdsSpreadHelper.isNotBlank(fullConfig.getEntityKey())) {
			// This fallback yields a bare id, not a DynamicObject, so the caller writes
			// projectid_id.
			projectObj = queryFirstProjectId(fullConfig, runtimeParams);
		}
		return projectObj;
	}

	/** 按配置 entityKey 查询出一个有效的 project id，用于 projectid 字段兜底赋值。 */
	static Object queryFirstProjectId(PdsSpreadFullConfig fullConfig, Map<String, Object> runtimeParams) {
		try {
			QFilter[] qfilters = null;
			if (runtimeParams != null) {
				Object qfObj = runtimeParams.get("spreadQFilters");
				// Only openings that cached spreadQFilters narrow the query; otherwise it covers
				// the whole entity, limited only by project not being null.
				if (qfObj instanceof QFilter[]) {
					qfilters = (QFilter[]) qfObj;
				}
			}
			// 在原 qfilters 基础上叠加 project 非空条件，保证取到的 project 真实有效。
			QFilter projectNotNull = new QFilter("project", "is not null", null);
			QFilter[] combinedFilters;
			if (qfilters != null && qfilters.length > 0) {
				// For example, two cached filters give a three-element array with the project
				// condition last.
				combinedFilters = new QFilter[qfilters.length + 1];
				System.arraycopy(qfilters, 0, combinedFilters, 0, qfilters.length);
				combinedFilters[qfilters.length] = projectNotNull;
			} else {
				combinedFilters = new QFilter[]{projectNotNull};
			}
			// Asks for at most one row with no ordering, so whichever matching row comes back
			// first supplies the id.
			DynamicObjectCollection rows = QueryServiceHelper.query(
					fullConfig.getEntityKey(),
					"project.id",
					combinedFilters,
					"", 1);
			if (rows == null || rows.isEmpty()) {
				return null;
			}
			Object projId = rows.get(0).get("project.id");
			if (projId == null) {
				return null;
			}
			return projId;
		} catch (Exception e) {
			return null;
		}
	}

	/** 委派到 PdsSpreadViewSwitchUtils.reloadProjectObj。 */
	static DynamicObject reloadProjectObj(String projectObjId) {
		return PdsSpreadViewSwitchUtils.reloadProjectObj(projectObjId);
	}

	/**
	 * 解析下拉字段的候选项。详见 PdsSpreadDisplayConverter.resolveComboItems。
	 */
	static List<String> resolveComboItems(String fieldAlias, PdsSpreadFullConfig fullConfig) {
		return PdsSpreadDisplayConverter.resolveComboItems(fieldAlias, fullConfig);
	}

	/**
	 * 根据当前状态更新工具栏按钮可见性。
	 * useEntryGridMode=true 时使用 entryGridFullConfig 判断，否则基于 extCtx 判断。
	 */
	static void updateToolbarVisibility(IFormView view, boolean useEntryGridMode,
			PdsSpreadFullConfig entryGridFullConfig, ExtPluginContext extCtx,
			boolean hasOtherConfigs) {
		// With no entry-grid mode and a null extCtx every flag stays false, so all buttons are
		// hidden except reset view, which follows hasOtherConfigs.
		boolean showSave = false;
		boolean isScoreAssist = false;
		boolean isPreview = false;
		if (useEntryGridMode) {
			// 标准模式才显示保存按钮，锁定模式隐藏
			boolean isLockAll = entryGridFullConfig != null && entryGridFullConfig.isLockAll();
			showSave = !isLockAll;
			isScoreAssist = entryGridFullConfig != null
					&& "src_scoreassist".equals(entryGridFullConfig.getEntityKey());
		} else if (extCtx != null) {
			// 旧路径：基于 extCtx 判断
			isPreview = PdsSpreadHelper.isPreviewMode(extCtx);
			PdsSpreadFullConfig fullConfig = PdsSpreadHelper.getFullConfig(extCtx);
			// In this path, save needs a non-preview opening whose config requires write-back.
			showSave = !isPreview && fullConfig != null && fullConfig.needWriteBack();
			isScoreAssist = fullConfig != null
					&& "src_scoreassist".equals(fullConfig.getEntityKey());
		}
		view.setVisible(showSave, new String[]{"bar_save"});
		// Submit is shown only alongside save, and only for src_scoreassist. For example, an
		// unlocked entry grid for src_scoreassist shows both save and submit.
		boolean showSubmit = showSave && isScoreAssist;
		view.setVisible(showSubmit, new String[]{"bar_submit"});
		// 导出按钮：仅 entryGrid 模式可见
		boolean showExport = useEntryGridMode;
		view.setVisible(showExport, new String[]{"dataexport"});
		// 导入按钮：标准可写场景可见，LOCK_ALL 隐藏；旧路径不显示
		boolean isLockAllForImport = entryGridFullConfig != null && entryGridFullConfig.isLockAll();
		boolean showImport = useEntryGridMode && !isLockAllForImport;
		view.setVisible(showImport, new String[]{"dataimport"});
		// 重置视图按钮：仅非 entryGrid 模式、非预览且存在其他配置时显示
		boolean showResetView = !useEntryGridMode && !isPreview && hasOtherConfigs;
		view.setVisible(showResetView, new String[]{"bar_resetview"});
	}

	/**
	 * 按项目的决策类型和计税类型切换单价/含税单价/金额/含税金额列的可见性，
	 * 仅对 src_purlist_stand 生效。
	 */
	static void applyPriceColumnVisibility(IFormView view, IDataModel model,
			PdsSpreadFullConfig config, PdsEntryGridBuilder builder) {
		if (config == null || builder == null) {
			return;
		}
		if (!"src_purlist_stand".equals(config.getEntityKey())) {
			return;
		}
		// 从表单 projectid 取项目
		Object projectObj = null;
		try {
			projectObj = model.getValue("projectid");
		} catch (Exception e) {
			// ignore
		}
		// A missing project or values that cannot be parsed count as 0, which selects the unit
		// price without tax.
		int decisiontype = 0;
		int taxtype = 0;
		if (projectObj instanceof DynamicObject) {
			DynamicObject proj = (DynamicObject) projectObj;
			Object dt = proj.get("decisiontype");
			Object tt = proj.get("taxtype");
			decisiontype = dt instanceof Number ? ((Number) dt).intValue()
					: (dt != null ? parseIntSafe(dt.toString()) : 0);
			taxtype = tt instanceof Number ? ((Number) tt).intValue()
					: (tt != null ? parseIntSafe(tt.toString()) : 0);
		}
		// Exactly one of the four columns is visible per group. For example, decisiontype 2 with
		// taxtype 1 shows only tax-included amount, and 0 with 0 shows only price.
		boolean byAmount = decisiontype == 2;
		boolean taxIncluded = taxtype == 1;
		String priceAlias = "entryentity_price";
		String taxpriceAlias = "entryentity_taxprice";
		String amountAlias = "entryentity_amount";
		String taxamountAlias = "entryentity_taxamount";
		LinkedHashMap<String, String> colDimValues = builder.getColDimValues();
		boolean hasColDim = colDimValues != null && !colDimValues.isEmpty();
		// 有列维度时按 "别名_列维度值" 切换每一组列
		if (hasColDim) {
			// With column-dimension keys A and B this toggles entryentity_price_A,
			// entryentity_price_B and so on, eight columns in total.
			for (String colDimValue : colDimValues.keySet()) {
				setValueColVisible(view, priceAlias + "_" + colDimValue, !byAmount && !taxIncluded);
				setValueColVisible(view, taxpriceAlias + "_" + colDimValue, !byAmount && taxIncluded);
				setValueColVisible(view, amountAlias + "_" + colDimValue, byAmount && !taxIncluded);
				setValueColVisible(view, taxamountAlias + "_" + colDimValue, byAmount && taxIncluded);
			}
		} else {
			setValueColVisible(view, priceAlias, !byAmount && !taxIncluded);
			setValueColVisible(view, taxpriceAlias, !byAmount && taxIncluded);
			setValueColVisible(view, amountAlias, byAmount && !taxIncluded);
			setValueColVisible(view, taxamountAlias, byAmount && taxIncluded);
		}
		// 刷新分录视图
		view.updateView("entryentity");
	}

	private static void setValueColVisible(IFormView view, String fieldKey, boolean visible) {
		try {
			view.setVisible(visible, new String[]{fieldKey});
		} catch (Exception e) {
			// 列不存在时跳过
		}
	}

	/**
	 * Blank or non-numeric text gives 0; " 2 " gives 2 and "2.0" gives 0.
	 */
	private static int parseIntSafe(String s) {
		if (s == null || s.trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
