/*
 * Immutable holder for a report's optional column grouping. The loader builds it only when a
 * column-group field is configured. Consumers read the field key that columns are expanded by, and
 * the code field key that identifies each column, through the getters.
 */
package kd.scm.pds.common.spread;

/**
 * 报表显示配置：列分组
 */
public class PdsSpreadMatrixConfig {

    private final ColGroup colGroup;

    public PdsSpreadMatrixConfig(ColGroup colGroup) {
        this.colGroup = colGroup;
    }

    /**
     * 列分组，没有时为 null
     */
    public ColGroup getColGroup() {
        return colGroup;
    }

    /**
     * 列分组：按该字段的值展开列，编码字段为列标识
     */
    public static class ColGroup {

        private final String fieldKey;
        private final String codeFieldKey;

        public ColGroup(String fieldKey, String codeFieldKey) {
            this.fieldKey = fieldKey;
            this.codeFieldKey = codeFieldKey;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getCodeFieldKey() {
            return codeFieldKey;
        }
    }
}
