/*
 * Maps the letter type codes "1", "2" and "3" to constants with localized display names.
 */
package kd.scm.pds.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 函件类型：值为供应商行的函件类型，名称小写为模板字段、供应商树分组节点的业务类型
 */
public enum PdsLettersTypeEnum {

    /** 中标通知书 */
    WIN("1"),
    /** 未中标通知书 */
    FAIL("2"),
    /** 预中标通知书 */
    PREWIN("3");

    private final String val;

    PdsLettersTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 名称
     */
    public String getName() {
        // Names come from ResManager under scm-pds-common; the default branch serves PREWIN.
        switch (this) {
            case WIN:
                return ResManager.loadKDString("中标通知书", "PdsLettersTypeEnum_0", "scm-pds-common");
            case FAIL:
                return ResManager.loadKDString("未中标通知书", "PdsLettersTypeEnum_1", "scm-pds-common");
            default:
                return ResManager.loadKDString("预中标通知书", "PdsLettersTypeEnum_2", "scm-pds-common");
        }
    }

    /**
     * 按值取函件类型，没有时为 null
     */
    public static PdsLettersTypeEnum fromVal(String val) {
        // Linear search over the constants; null or an unknown code gives null, because
        // equals(null) is false.
        for (PdsLettersTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
