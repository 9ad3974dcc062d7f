/*
 * Fills a mobile layout edit page from a configured data source across three form phases. Every
 * lookup is keyed by the form id of the show parameter. A missing form id, profile, bill or result
 * makes a phase return without doing anything. In each phase, runtime exceptions are logged and
 * not rethrown, so a failing data source leaves the page open but unfilled. The entry writer is
 * chosen per call from the entry type of the profile or result, and is never kept in a field.
 */
package kd.scm.pds.formplugin.mob;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.datasource.PdsDataSourceExecutor;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.scm.pds.common.datasource.PdsMobAttachLoader;
import kd.scm.pds.common.mob.IMobEntryWriter;
import kd.scm.pds.common.mob.MobEntryWriterFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * <h3>移动端模板布局编辑页统一插件</h3>
 *
 * <ol>
 *   <li>getEntityType: 按当前表单加载配置 → 由 {@link MobEntryWriterFactory} 解析出的 writer 准备实体类型.</li>
 *   <li>beforeBindData: 由 {@link PdsDataSourceExecutor} 拉取数据 → writer 写入分录.</li>
 *   <li>afterBindData: 由 {@link PdsMobAttachLoader} 加载附件.</li>
 * </ol>
 */
@SdkPublic
public class PdsMobLayoutEdit extends AbstractFormPlugin {

    private static final long serialVersionUID = 1L;

    /**
     * The guard lives per thread, so only a nested beforeBindData on the same thread is skipped;
     * calls on other threads run independently.
     */
    private static final Log LOGGER = LogFactory.getLog(PdsMobLayoutEdit.class);
    /**
     * beforeBindData 的防重入标识, 由 Boolean.TRUE 表达
     */
    private static final ThreadLocal<Boolean> REENTRY_GUARD = new ThreadLocal<>();

    // ==================== 模型初始化阶段 ====================

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        try {
            // A missing form id or profile leaves the entity type exactly as the base class built
            // it.
            String mainBill = resolveMainBill(getView());
            if (mainBill == null) {
                return;
            }
            PdsDataSourceResult profile = PdsDataSourceExecutor.loadProfile(mainBill);
            if (profile == null) {
                return;
            }
            IMobEntryWriter writer = MobEntryWriterFactory.resolve(profile.getEntryType());
            writer.prepareEntityType(e, profile);
        } catch (RuntimeException ex) {
            LOGGER.error("[PdsMobLayoutEdit] getEntityType fail", ex);
        }
    }

    // ==================== 值初始化阶段 ====================

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A second beforeBindData arriving on this thread while doLoad is still running returns at
        // once instead of loading data again.
        if (Boolean.TRUE.equals(REENTRY_GUARD.get())) {
            return;
        }
        REENTRY_GUARD.set(Boolean.TRUE);
        try {
            doLoad();
        } catch (RuntimeException ex) {
            LOGGER.error("[PdsMobLayoutEdit] load mob data fail", ex);
        } finally {
            // The flag is removed even after a failure; otherwise the next bind on the same pooled
            // thread would be skipped.
            REENTRY_GUARD.remove();
        }
    }

    /**
     * Runs the data source for the current bill and writes its entries through the resolved
     * writer.
     */
    private void doLoad() {
        IFormView view = getView();
        IDataModel model = getModel();
        DynamicObject billObj = resolveBillObj(model);
        if (billObj == null) {
            return;
        }
        String mainBill = resolveMainBill(view);
        if (mainBill == null) {
            return;
        }

        PdsDataSourceResult result = PdsDataSourceExecutor.execute(mainBill, billObj, view);
        // Nothing is written when the data source yields no result or an empty one, so the writer
        // is never resolved in that case.
        if (result == null || result.isEmpty()) {
            return;
        }

        // 用 writer SPI 写入 model
        IMobEntryWriter writer = MobEntryWriterFactory.resolve(result.getEntryType());
        Map<String, List<DynamicObject>> effective = collectEffectiveEntries(result);
        Set<String> entryKeys = effective.keySet();
        // beforeWrite and afterWrite receive the same key set as the loop, so the writer sees
        // every entry that will be written before the first row and after the last.
        writer.beforeWrite(view, entryKeys, result);
        for (Map.Entry<String, List<DynamicObject>> en : effective.entrySet()) {
            String entryKey = en.getKey();
            List<DynamicObject> rows = en.getValue();
            // Each entry uses its own field map from the result when its rows are copied into the
            // model.
            Map<String, String> fieldMap = result.getFieldMaps(entryKey);
            writer.writeRows(view, entryKey, rows, fieldMap, result);
        }
        writer.afterWrite(view, entryKeys, result);
    }

    // ==================== 值刷新阶段 (附件) ====================

    @Override
    public void afterBindData(EventObject e) {
        // Attachments are loaded after binding, using the same form id and bill checks as doLoad.
        super.afterBindData(e);
        try {
            IFormView view = getView();
            if (view == null) {
                return;
            }
            String mainBill = resolveMainBill(view);
            if (mainBill == null) {
                return;
            }
            DynamicObject billObj = resolveBillObj(getModel());
            if (billObj == null) {
                return;
            }
            // 加载附件
            PdsMobAttachLoader.load(view, mainBill, billObj);
        } catch (RuntimeException ex) {
            LOGGER.error("[PdsMobLayoutEdit] afterBindData attach load fail", ex);
        }
    }

    // ==================== 内部辅助 ====================

    private static Map<String, List<DynamicObject>> collectEffectiveEntries(PdsDataSourceResult result) {
        // Keeps only entries that have rows and a source other than NONE. The LinkedHashMap keeps
        // the result's entry order, so writing follows that order.
        Map<String, List<DynamicObject>> entryDataMap = result.getEntryDataMap();
        if (entryDataMap == null || entryDataMap.isEmpty()) {
            // An absent or empty entry map gives an empty map, so beforeWrite and afterWrite are
            // still called, with no keys.
            return Collections.emptyMap();
        }
        // 仅收取有数据且来源不为 NONE 的分录
        Map<String, List<DynamicObject>> out = new LinkedHashMap<>(entryDataMap.size());
        for (Map.Entry<String, List<DynamicObject>> e : entryDataMap.entrySet()) {
            String key = e.getKey();
            List<DynamicObject> rows = e.getValue();
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            if (result.getSource(key) == PdsDataSourceResult.Source.NONE) {
                continue;
            }
            out.put(key, rows);
        }
        return out;
    }

    private static DynamicObject resolveBillObj(IDataModel model) {
        // A bill is usable only when the model exists and its data entity has an entity type;
        // otherwise callers skip their work.
        DynamicObject billObj = model == null ? null : model.getDataEntity();
        if (billObj == null || billObj.getDataEntityType() == null) {
            return null;
        }
        return billObj;
    }

    private static String resolveMainBill(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        String mainBill = view.getFormShowParameter().getFormId();
        // An empty form id is treated like a missing one, so no profile or data source is looked
        // up under "".
        return mainBill == null || mainBill.isEmpty() ? null : mainBill;
    }
}
