/*
 * Passed to every extension filter plugin: the calling view and the parameter map built by
 * ExtFilterUtils, which always has a "number" entry. Both are stored as given.
 */
package kd.scm.pds.common.extfilter;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 扩展过滤上下文：调用界面与参数（number 为配置编码）
 */
public class ExtFilterContext {

    private final IFormView view;
    private final Map<String, Object> paramMap;

    public ExtFilterContext(IFormView view, Map<String, Object> paramMap) {
        this.view = view;
        this.paramMap = paramMap;
    }

    public IFormView getView() {
        return view;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
