package kd.scm.pds.common.function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取单据的匹配值
 */
public interface IGetValFunction {

    /**
     * @param bill 单据，可为空
     * @param key 匹配字段
     * @return 匹配值（基础资料为主键），没有时为 null
     */
    Object getValue(DynamicObject bill, String key);
}
