/*
 * Reshapes a mobile form's entity type, then fills its entries. prepareEntityType copies the
 * original type and replaces each entry named in the profile with a rebuilt entry that keeps its
 * existing columns and adds the configured fields. The write methods clear those entries and
 * bulk-create rows from source rows through a target-to-source field map. They then mark the model
 * unchanged and refresh the grids. The entity type must be replaced before writeRows runs, or the
 * target fields it sets may not exist in the model.
 */
package kd.scm.pds.common.mob;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.scm.pds.common.datasource.PdsDataSourceResult;

/**
 * 移动表单分录写入器：按配置给表单实体类型加上目标分录（已有分录补上配置的字段），把数据源行按字段映射写入分录
 */
public class MobEntryWriter implements IMobEntryWriter {

    @Override
    public void prepareEntityType(GetEntityTypeEventArgs e, PdsDataSourceResult profile) {
        MainEntityType original = e.getOriginalEntityType();
        MainEntityType type = new MainEntityType(original.getName());
        type.setDisplayNameText(original.getDisplayNameText());
        type.setAppId(original.getAppId());
        for (IDataEntityProperty p : original.getProperties()) {
            // Fields other than entries, and entries not in the profile, are copied as they are;
            // profile entries are skipped here and registered again below.
            if (!(p instanceof EntryProp) || !profile.getEntryDataMap().containsKey(p.getName())) {
                type.registerProperty((DynamicProperty) p);
            }
        }
        for (String entryKey : profile.getEntryDataMap().keySet()) {
            EntryType rowType = new EntryType(entryKey);
            IDataEntityProperty existing = original.getProperties().get(entryKey);
            // An existing entry reuses all its item properties, while a new entry starts with only
            // id and seq.
            if (existing instanceof EntryProp) {
                for (IDataEntityProperty p : ((EntryProp) existing).getItemType().getProperties()) {
                    rowType.registerProperty((DynamicProperty) p);
                }
            } else {
                rowType.registerProperty(new LongProp("id"));
                rowType.registerProperty(new IntegerProp("seq"));
            }
            for (Map.Entry<String, PdsDataSourceResult.DataSourceField> field : profile.getFieldTypes(entryKey).entrySet()) {
                // Configured fields that already exist on the entry keep their existing definition
                // and caption.
                if (rowType.getProperty(field.getKey()) == null) {
                    DynamicProperty prop = newProperty(field.getKey(), field.getValue());
                    if (!StringUtils.isBlank(field.getValue().getCaption())) {
                        prop.setDisplayNameText(field.getValue().getCaption());
                    }
                    rowType.registerProperty(prop);
                }
            }
            // Rebuilt entries are registered after the copied properties, so they come last in
            // property order.
            type.registerProperty(new EntryProp(entryKey, rowType));
        }
        e.setNewEntityType(type);
    }

    /** 按数据类型代码建字段：1 整数，2 长整数，3 小数，4 日期，5 日期时间，7 布尔，8 基础资料，其余为文本 */
    private static DynamicProperty newProperty(String key, PdsDataSourceResult.DataSourceField field) {
        // A null data type code falls through to the text default.
        String dataType = field.getDataType() == null ? "0" : field.getDataType();
        switch (dataType) {
            case "1":
                return new IntegerProp(key);
            case "2":
                return new LongProp(key);
            case "3":
                return new DecimalProp(key);
            case "4":
                return new DateProp(key);
            case "5":
                return new DateTimeProp(key);
            case "7":
                return new BooleanProp(key);
            case "8":
                // Basedata without a base entity has nothing to reference and becomes text.
                return StringUtils.isBlank(field.getBaseEntity()) ? new DynamicProperty(key, "text")
                        : new BasedataProp(key, field.getBaseEntity());
            default:
                return new DynamicProperty(key, "text");
        }
    }

    @Override
    public void beforeWrite(IFormView view, Set<String> entryKeys, PdsDataSourceResult result) {
        for (String entryKey : entryKeys) {
            // Clears existing rows so a repeated load replaces rows instead of appending them.
            view.getModel().deleteEntryData(entryKey);
        }
    }

    @Override
    public void writeRows(IFormView view, String entryKey, List<DynamicObject> rows, Map<String, String> fieldMap,
            PdsDataSourceResult result) {
        // Row index i in the setter follows the source row order, so entry rows keep the data
        // source order.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                // A blank source key writes null for that target field, and basedata values are
                // written as primary keys.
                Object value = StringUtils.isBlank(field.getValue()) ? null : sourceValue(rows.get(i), field.getValue());
                setter.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, i);
            }
        }
        ((AbstractFormDataModel) view.getModel()).batchCreateNewEntryRow(entryKey, setter);
    }

    /** 数据源分录行上，该分录限定的字段（分录.字段）取分录行的值，单据头字段取行所在的源单据的值 */
    private static Object sourceValue(DynamicObject row, String key) {
        // Rows that aren't entry rows read the key directly.
        if (!(row.getDataEntityType() instanceof EntryType)) {
            return row.get(key);
        }
        String prefix = row.getDataEntityType().getName() + ".";
        // On a row of entry e, key "e.qty" reads qty from the row and "billno" reads billno from
        // the parent bill.
        return key.startsWith(prefix) ? row.get(key.substring(prefix.length())) : ((DynamicObject) row.getParent()).get(key);
    }

    @Override
    public void afterWrite(IFormView view, Set<String> entryKeys, PdsDataSourceResult result) {
        // Cleared after bulk creation so the load doesn't count as a user edit; each entry grid is
        // then refreshed.
        view.getModel().setDataChanged(false);
        for (String entryKey : entryKeys) {
            view.updateView(entryKey);
        }
    }
}
