/*
 * Converts between stored combo field values and the captions shown in report cells, and lists the
 * captions for dropdown editors. Every public method first resolves the field mapping by alias to
 * a ComboProp on the configured entity's metadata. When no combo property is found, values pass
 * through as plain text.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 报表单元格的显示值与字段值之间的转换
 */
public class PdsSpreadDisplayConverter {

    private PdsSpreadDisplayConverter() {
    }

    /**
     * 下拉字段的候选项（显示名称）；不是下拉字段时为空列表
     *
     * @param fieldAlias 字段映射的别名
     * @param fullConfig 配置
     */
    public static List<String> resolveComboItems(String fieldAlias, PdsSpreadFullConfig fullConfig) {
        List<String> captions = new ArrayList<>();
        ComboProp combo = comboProp(fieldAlias, fullConfig);
        if (combo != null) {
            // Captions come in the order the combo items are defined in metadata.
            for (ValueMapItem item : combo.getComboItems()) {
                captions.add(item.getName().toString());
            }
        }
        return captions;
    }

    /**
     * 单元格显示值：下拉字段显示名称，其它取值文本
     */
    public static String toDisplay(Object value, PdsSpreadFullConfig.FieldMapping mapping, PdsSpreadFullConfig fullConfig) {
        String text = PdsSpreadHelper.strVal(value);
        ComboProp combo = comboProp(mapping.resolveAlias(), fullConfig);
        if (combo != null) {
            for (ValueMapItem item : combo.getComboItems()) {
                // Matching is by exact text; a value with no matching item falls through and is
                // shown as its raw text.
                if (item.getValue().equals(text)) {
                    return item.getName().toString();
                }
            }
        }
        return text;
    }

    /**
     * 单元格显示值转回字段值：下拉字段的显示名称转为值，其它原样
     */
    public static String toFieldValue(String text, PdsSpreadFullConfig.FieldMapping mapping, PdsSpreadFullConfig fullConfig) {
        ComboProp combo = comboProp(mapping.resolveAlias(), fullConfig);
        if (combo != null) {
            for (ValueMapItem item : combo.getComboItems()) {
                // Caption matching is exact; text that is not a caption, including a raw value, is
                // returned unchanged.
                if (item.getName().toString().equals(text)) {
                    return item.getValue();
                }
            }
        }
        return text;
    }

    private static ComboProp comboProp(String fieldAlias, PdsSpreadFullConfig fullConfig) {
        // A null alias or config, an alias that no mapping has, or a property that is not a combo
        // all yield null, which callers treat as a plain field.
        if (fieldAlias == null || fullConfig == null) {
            return null;
        }
        for (PdsSpreadFullConfig.FieldMapping mapping : fullConfig.getFieldMappings()) {
            // Only the first mapping with this alias is examined; later mappings with the same
            // alias are never reached.
            if (fieldAlias.equals(mapping.resolveAlias())) {
                // The property path comes from PdsSpreadMatrixDataLoader.fieldPath; a null path or
                // an unknown entity type gives no combo.
                String field = PdsSpreadMatrixDataLoader.fieldPath(mapping.getFieldKey(), fullConfig.getEntryEntityKey());
                MainEntityType type = MetadataServiceHelper.getDataEntityType(fullConfig.getEntityKey());
                IDataEntityProperty prop = field == null || type == null ? null : type.findProperty(field);
                return prop instanceof ComboProp ? (ComboProp) prop : null;
            }
        }
        return null;
    }
}
