package kd.scm.pds.common.enroll;

import java.io.Serializable;

/**
 * 供应商报名处理：报名流程按顺序调用
 */
public interface IPdsEnrollHandler extends Serializable {

    /**
     * 处理报名
     *
     * @param context 报名上下文
     */
    void process(PdsEnrollContext context);
}
