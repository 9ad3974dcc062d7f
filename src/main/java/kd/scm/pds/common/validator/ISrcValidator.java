package kd.scm.pds.common.validator;

/**
 * 校验器
 */
public interface ISrcValidator {

    /**
     * 校验，结果写入校验数据
     */
    void validate(PdsMustInputValidatorData data);
}
