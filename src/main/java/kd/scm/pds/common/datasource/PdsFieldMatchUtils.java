/*
 * Suggests a counterpart field for a selected field by comparing left prefixes.
 */
package kd.scm.pds.common.datasource;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段匹配工具：按左前缀为一个字段推荐对端字段
 */
public final class PdsFieldMatchUtils {

    private PdsFieldMatchUtils() {
    }

    /**
     * 在候选字段（已按长度从长到短排序）中取与 value 左前缀相同的字段：同名优先，
     * 否则取第一个（即最长的）是 value 前缀、或以 value 为前缀的候选。
     *
     * @param value 已选字段标识
     * @param candidates 候选字段标识，从长到短
     * @return 命中的候选；value 为空或无命中时为 null
     */
    public static String pickLongestPrefix(String value, List<String> candidates) {
        // A blank value, a null list and an empty list all give null.
        if (StringUtils.isBlank(value) || candidates == null) {
            return null;
        }
        // An exact match wins whatever the list order.
        if (candidates.contains(value)) {
            return value;
        }
        for (String candidate : candidates) {
            // The caller's longest-first order decides the result: value "supplierid" with
            // candidates ["supplier", "sup"] gives "supplier". Value "sup" also matches
            // "supplier", because the prefix test runs both ways.
            if (StringUtils.isNotBlank(candidate) && (value.startsWith(candidate) || candidate.startsWith(value))) {
                return candidate;
            }
        }
        return null;
    }
}
