/*
 * Applies a bill's default-value configuration, the object its header defaultvalueconfig field
 * refers to. Rows with a blank entrykey target header fields, while rows with an entrykey target
 * entry fields. The header pass returns the config, which callers then hand to the entry-key and
 * per-row methods when rows are added. Only empty fields are filled, and zero counts as empty.
 */
package kd.scm.pds.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 默认值配置（单据头 defaultvalueconfig 引用的 pds_defaultvalueconfig）工具：配置行的分录为空时为单据头字段
 */
public class PdsDefaultConfigUtil {

    private PdsDefaultConfigUtil() {
    }

    /**
     * 按单据的默认值配置为单据头空字段设默认值
     *
     * @return 默认值配置，单据没有配置时为 null
     */
    public static Object setDefaultValue(IFormView view) {
        IDataModel model = view.getModel();
        // A bill type without the defaultvalueconfig field is left alone.
        if (model.getDataEntityType().getProperties().get("defaultvalueconfig") == null) {
            return null;
        }
        DynamicObject config = model.getDataEntity().getDynamicObject("defaultvalueconfig");
        if (config == null) {
            return null;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            // Only header rows apply here, and a field that already has a value is kept.
            if (StringUtils.isBlank(row.getString("entrykey")) && isEmpty(model.getValue(fieldKey))) {
                // The default is written as its stored string.
                model.setValue(fieldKey, row.getString("defaultvalue"));
            }
        }
        // The config is returned so callers can reuse it for entry rows without reading it again.
        return config;
    }

    /**
     * 配置了默认值的分录
     */
    public static Set<String> getEntryEntitySet(DynamicObject config) {
        Set<String> entryKeys = new LinkedHashSet<>();
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            // A LinkedHashSet keeps each entry key once, in config order.
            if (!StringUtils.isBlank(row.getString("entrykey"))) {
                entryKeys.add(row.getString("entrykey"));
            }
        }
        return entryKeys;
    }

    /**
     * 为各分录该行的空字段设默认值（行号超出分录行数的分录不处理）
     */
    public static void setDefaultValue(IFormView view, DynamicObject config, int rowIndex) {
        IDataModel model = view.getModel();
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String entryKey = row.getString("entrykey");
            String fieldKey = row.getString("fieldkey");
            // A row index past the entry's last row is skipped for that entry only; for example,
            // index 3 on an entry of 3 rows is ignored.
            if (StringUtils.isBlank(entryKey) || rowIndex >= model.getEntryRowCount(entryKey)
                    || !isEmpty(model.getValue(fieldKey, rowIndex))) {
                continue;
            }
            model.setValue(fieldKey, row.getString("defaultvalue"), rowIndex);
        }
    }

    /**
     * 配置是否有分录默认值
     */
    public static boolean isEntryDefaultValue(DynamicObject config) {
        return config != null && !getEntryEntitySet(config).isEmpty();
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof Number) {
            // Any numeric zero counts as empty, so a field holding 0 is replaced by the default.
            return ((Number) value).doubleValue() == 0D;
        }
        return value == null || StringUtils.isBlank(value.toString());
    }
}
