/*
 * Small shared helpers: one converts an object's primary key to a long, the other defaults a
 * model's org field to the current request's organisation.
 */
package kd.scm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * srm 通用工具
 */
public class SrmCommonUtil {

    private SrmCommonUtil() {
    }

    /**
     * 对象主键，空对象或空主键为 0
     */
    public static long getPkValue(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // Numeric keys are converted directly. String keys are trimmed and parsed, so " 42 " gives
        // 42 and a blank key gives 0.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().trim().isEmpty() ? 0L : Long.parseLong(pk.toString().trim());
    }

    /**
     * 组织字段默认当前组织
     */
    public static void setOrgDefaultValue(IDataModel model) {
        long orgId = RequestContext.get().getOrgId();
        // org is set only when the org id is non-zero and the entity declares an org property, so
        // forms without one are left untouched.
        if (orgId != 0L && model.getDataEntity().getDataEntityType().getProperties().get("org") != null) {
            model.setValue("org", orgId);
        }
    }
}
