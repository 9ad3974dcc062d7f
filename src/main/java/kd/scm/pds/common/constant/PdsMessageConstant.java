/*
 * Constants for letter messages: the supplier tree root key, the letter template type, and
 * builders for the fixed tree node keys.
 */
package kd.scm.pds.common.constant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kd.scm.pds.common.enums.PdsLettersTypeEnum;

/**
 * 函件消息常量
 */
public class PdsMessageConstant {

    /** 供应商树的根节点 */
    public static final String TREE_ROOT = "root";

    /** 模板类型：函件模板，模板字段为业务类型加模板类型（如 wintpl） */
    public static final String TPL = "tpl";

    private PdsMessageConstant() {
    }

    /**
     * 供应商树的固定节点：根节点和各函件类型的分组节点
     */
    public static Collection<String> TREE_KEYS() {
        // Builds a new collection on each call: "root" first, then each PdsLettersTypeEnum
        // constant name in declaration order, lower-cased with the root locale so the result does
        // not depend on the server locale.
        Collection<String> keys = new ArrayList<>();
        keys.add(TREE_ROOT);
        for (PdsLettersTypeEnum type : PdsLettersTypeEnum.values()) {
            keys.add(type.name().toLowerCase(Locale.ROOT));
        }
        return keys;
    }

    /**
     * 模板类型
     */
    public static String[] TPL_TYPES() {
        // A new array is built on each call, so a caller's changes cannot affect other callers.
        return new String[] {TPL};
    }
}
