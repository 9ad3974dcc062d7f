/*
 * Picks the validator for a component config: the required-field validator when the config has
 * required fields, otherwise none.
 */
package kd.scm.pds.common.validator;

import kd.scm.pds.common.util.PdsCompConfigUtil;

/**
 * 必录校验器工厂
 */
public class PdsMustInputValidatorFactory {

    private PdsMustInputValidatorFactory() {
    }

    /**
     * 组件配置有必录字段时为必录校验器，否则为 null
     *
     * @param compConfigId 组件配置 id
     */
    public static ISrcValidator getService(Object compConfigId) {
        // The config is queried here only to decide; the caller must still put the required-field
        // map into the validator data, and a null return means no validation is needed.
        return PdsCompConfigUtil.getMustInputValByCompConfig(compConfigId).isEmpty() ? null : new PdsMustInputValidator();
    }
}
