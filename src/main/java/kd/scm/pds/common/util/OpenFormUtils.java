/*
 * Wrappers that build a show parameter, copy the custom parameters onto it, attach the close
 * callback and ask the calling view to show it, so the opened form reports back to that view. One
 * opens a dynamic form, one opens a list with a filter, and one opens a lookup list for picking
 * base data.
 */
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开界面工具
 */
public class OpenFormUtils {

    private OpenFormUtils() {
    }

    /**
     * 以调用界面为父界面打开动态表单
     *
     * @param view 调用界面
     * @param formId 表单
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param closeCallBack 关闭回调，可为空
     */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> customParams,
            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // A null map is skipped; each entry becomes a custom parameter under its own key.
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 打开列表
     *
     * @param view 当前界面
     * @param formId 列表的实体
     * @param showType 打开方式
     * @param params 自定义参数，可为空
     * @param filter 列表过滤条件，可为空
     * @param closeCallBack 关闭回调，可为空
     */
    public static void openListPage(IFormView view, String formId, ShowType showType, Map<String, Object> params,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        // The filter is set even when it is null, unlike in openBaseF7Page, which sets it only
        // when it is non-null.
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 以调用界面为父界面打开基础资料的选择列表（F7），选中的行经关闭回调返回
     *
     * @param view 调用界面
     * @param entity 基础资料
     * @param showType 打开方式
     * @param customParams 自定义参数，可为空
     * @param filter 列表过滤条件，可为空
     * @param closeCallBack 关闭回调
     * @param multiSelect 是否多选
     */
    public static void openBaseF7Page(IFormView view, String entity, ShowType showType, Map<String, Object> customParams,
            QFilter filter, CloseCallBack closeCallBack, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        // The same entity serves as both the list form and the bill form.
        parameter.setBillFormId(entity);
        // Lookup mode together with the multi-select flag decides whether one row or several can
        // be picked and returned.
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
