/*
 * Looks up one configuration row by number in a given entity, loading only its order, node flag,
 * and plugin-class and field-key entry columns.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 扩展参数配置工具
 */
public class ExtParameterUtils {

    private ExtParameterUtils() {
    }

    /**
     * 按编码取扩展参数配置行
     *
     * @param entityKey 配置实体，如 pds_extfilter
     * @param number 配置编码
     * @return 配置行，没有时为 null
     */
    public static DynamicObject getExtParameterObjByNumber(String entityKey, String number) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityKey,
                "id,number,orderby,ismodifynode,entryentity.pluginclass,entryentity.fieldkey",
                new QFilter("number", "=", number).toArray());
        // If several rows share the number, the first one loaded is returned.
        return rows.length == 0 ? null : rows[0];
    }
}
