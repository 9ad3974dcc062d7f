/*
 * Plugins that ExtFilterUtils creates by class name; the QFILTER entry of the returned map is
 * ANDed onto the base filter.
 */
package kd.scm.pds.common.extfilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 扩展过滤插件：pds_extfilter 配置行按类名创建，返回其过滤条件
 */
public interface IExtFilterPlugin extends Serializable {

    /**
     * 过滤条件
     *
     * @param context 过滤上下文
     * @return getQFilterMap 生成的结果
     */
    Map<String, Object> getQFilter(ExtFilterContext context);

    /**
     * 包装过滤条件，供 ExtFilterUtils 读取
     *
     * @param qFilter 过滤条件，可为空
     * @param extParams 附加的返回值，可为空
     */
    default Map<String, Object> getQFilterMap(QFilter qFilter, Map<String, Object> extParams) {
        // extParams are copied first, so a QFILTER key among them is replaced by qFilter; a null
        // qFilter is still stored, and ExtFilterUtils then skips it.
        Map<String, Object> result = new HashMap<>(4);
        if (extParams != null) {
            result.putAll(extParams);
        }
        result.put(ExtFilterUtils.QFILTER, qFilter);
        return result;
    }
}
