/*
 * Defines one quote round constant whose value is the two-character code "00".
 */
package kd.scm.pds.common.enums;

/**
 * 报价轮次
 */
public enum QuoteTurnsEnums {

    /** 首轮（第 00 轮） */
    NEGOTIATE00("00");

    private final String value;

    QuoteTurnsEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
