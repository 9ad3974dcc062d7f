/*
 * Holds one report configuration in memory: the entity and entry entity to read, the mode flags,
 * the title, the list of field mappings and the optional column-group display settings. Field
 * mappings are looked up by role through getFieldMappingsByRole and keyed by resolveAlias, which
 * gives the key used in data rows and grid columns. Handlers, the display converter and
 * import/export all read this same list.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表配置（pds_spreadconfig）
 */
public class PdsSpreadFullConfig {

    private long configId;
    private String entityKey;
    private String entryEntityKey;
    private boolean spreadMode;
    private boolean lockAll;
    private boolean writeBack;
    private String title;
    /**
     * Final and returned directly by getFieldMappings, so mappings are added through that list.
     * Its order determines the order of roles' columns in export.
     */
    private final List<FieldMapping> fieldMappings = new ArrayList<>();
    private PdsSpreadMatrixConfig displayConfig;

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    /** 业务对象 */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /** 取数分录 */
    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    /** true 为表格（spread）模式，false 为分录模式 */
    public boolean isSpreadMode() {
        return spreadMode;
    }

    public void setSpreadMode(boolean spreadMode) {
        this.spreadMode = spreadMode;
    }

    public boolean isLockAll() {
        return lockAll;
    }

    public void setLockAll(boolean lockAll) {
        this.lockAll = lockAll;
    }

    public boolean needWriteBack() {
        return writeBack;
    }

    public void setWriteBack(boolean writeBack) {
        this.writeBack = writeBack;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    /** 该角色的字段映射（"1" 为行维度） */
    public List<FieldMapping> getFieldMappingsByRole(String role) {
        // Builds a new list on each call, in mapping order. A null role argument throws
        // NullPointerException, while mappings whose own role is null are skipped.
        List<FieldMapping> mappings = new ArrayList<>();
        for (FieldMapping mapping : fieldMappings) {
            if (role.equals(mapping.getRole())) {
                mappings.add(mapping);
            }
        }
        return mappings;
    }

    /** 显示配置，没有列分组时为 null */
    public PdsSpreadMatrixConfig getDisplayConfig() {
        return displayConfig;
    }

    public void setDisplayConfig(PdsSpreadMatrixConfig displayConfig) {
        this.displayConfig = displayConfig;
    }

    /**
     * 字段映射：业务字段、别名、角色、数据类型、基础资料实体、按钮编辑
     */
    public static class FieldMapping {

        /**
         * The constructor fields are fixed; formula, locked and style below can be set after
         * construction.
         */
        private final String fieldKey;
        private final String alias;
        private final String role;
        private final String dataType;
        private final String baseEntity;
        private final boolean buttonEdit;

        public FieldMapping(String fieldKey, String alias, String role, String dataType, String baseEntity, boolean buttonEdit) {
            this.fieldKey = fieldKey;
            this.alias = alias;
            this.role = role;
            this.dataType = dataType;
            this.baseEntity = baseEntity;
            this.buttonEdit = buttonEdit;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public String getAlias() {
            return alias;
        }

        public String getRole() {
            return role;
        }

        public String getDataType() {
            return dataType;
        }

        public String getBaseEntity() {
            return baseEntity;
        }

        public boolean hasButtonEdit() {
            return buttonEdit;
        }

        /** 数据行中的键：别名，没有别名时为字段 */
        public String resolveAlias() {
            // A null or whitespace-only alias falls back to the field key, e.g. alias " " with
            // field qty gives qty. Any other alias is returned untrimmed.
            return alias == null || alias.trim().isEmpty() ? fieldKey : alias;
        }

        private String formula;
        private boolean locked;
        private String style;

        /** 公式：以同一行其它字段的别名为变量的四则运算，如 qty*price；空为非公式列 */
        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }

        public boolean hasFormula() {
            // A whitespace-only formula counts as no formula.
            return formula != null && !formula.trim().isEmpty();
        }

        /** 锁定：该列不可编辑 */
        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        /** 单元格背景色，如 #FFF2CC */
        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        /** 基础资料字段（数据类型 8） */
        public boolean isBasedata() {
            // Only the exact string "8" marks base data; import never writes these columns.
            return "8".equals(dataType);
        }
    }

    /**
     * False unless set.
     */
    private boolean totalRow;

    /** 分录模式在末尾加合计行 */
    public boolean isTotalRow() {
        return totalRow;
    }

    public void setTotalRow(boolean totalRow) {
        this.totalRow = totalRow;
    }
}
