/*
 * Builds lists of an entity's fields, keyed by field key and valued by caption, from entity
 * metadata, optionally refined with captions from a form layout. Layout captions are collected
 * under the same "entry.field" key scheme that the entity walk produces, so the two line up, and a
 * layout caption overrides the metadata display name. The resulting maps feed combo items and the
 * formula control.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具：表单布局，实体字段（标识→名称）及其下拉项
 */
public class PdsMetadataUtil {

    private PdsMetadataUtil() {
    }

    /**
     * 表单布局
     *
     * @param number 表单编码
     * @return 表单布局；没有该表单时抛出异常
     */
    public static FormMetadata getFormMetaData(String number) {
        // The lookup is delegated with no caching or null handling here.
        return MetadataServiceHelper.getFormMetadata(number);
    }

    /**
     * 实体字段（分录字段为 "分录.字段"）与名称
     *
     * @param entityNumber 实体
     */
    public static Map<String, String> getProMap(String entityNumber) {
        // No layout captions and no _id keys are used, but entry fields are included.
        return getAllProMap(entityNumber, false, true);
    }

    /**
     * 实体的字段：标识→名称，按元数据顺序，不含主键与分录行号
     *
     * @param entityNumber 实体编码
     * @param includeRefIds 是否同时列出基础资料字段的内码标识（字段标识_id）
     * @param includeEntries 是否同时列出分录字段，标识为“分录标识.字段标识”
     * @return 新建的可修改 Map
     */
    public static Map<String, String> getAllProMap(String entityNumber, boolean includeRefIds, boolean includeEntries) {
        return getAllProMap(null, entityNumber, includeRefIds, includeEntries);
    }

    /**
     * 实体的字段，名称优先取表单布局上字段控件的标题
     *
     * @param form 表单布局，可为空
     * @see #getAllProMap(String, boolean, boolean)
     */
    public static Map<String, String> getAllProMap(FormMetadata form, String entityNumber, boolean includeRefIds,
            boolean includeEntries) {
        // Captions is empty when no form is given, so metadata display names are used throughout.
        Map<String, String> captions = new HashMap<>();
        if (form != null) {
            // Top-level keys start with an empty prefix.
            collectCaptions(form.getItems(), "", captions);
        }
        Map<String, String> props = new LinkedHashMap<>();
        addProps(MetadataServiceHelper.getDataEntityType(entityNumber), "", includeRefIds, includeEntries, captions, props);
        return props;
    }

    private static void collectCaptions(List<ControlAp<?>> items, String prefix, Map<String, String> captions) {
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                // Containers are walked through transparently, but an entry container adds its key
                // and a dot, so a field inside entry e is stored as "e.f".
                collectCaptions(((ContainerAp<?>) item).getItems(),
                        item instanceof EntryAp ? prefix + item.getKey() + "." : prefix, captions);
            } else if (item.getName() != null && item.getName().toString() != null) {
                captions.put(prefix + item.getKey(), item.getName().toString());
            }
        }
    }

    private static void addProps(DynamicObjectType type, String prefix, boolean includeRefIds, boolean includeEntries,
            Map<String, String> captions, Map<String, String> props) {
        for (IDataEntityProperty p : type.getProperties()) {
            String key = prefix + p.getName();
            // The primary key is always omitted; seq is omitted only inside entries, where the
            // prefix is not empty.
            if (p == type.getPrimaryKey() || !prefix.isEmpty() && "seq".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (includeEntries) {
                    // Nested entries are added recursively with the accumulated prefix, and the
                    // entry property itself gets no entry of its own.
                    addProps(((EntryProp) p).getItemType(), key + ".", includeRefIds, true, captions, props);
                }
                continue;
            }
            // containsKey is used so that a layout caption is kept even when it is empty.
            String caption = captions.containsKey(key) ? captions.get(key) : p.getDisplayName().toString();
            props.put(key, caption);
            if (includeRefIds && p instanceof BasedataProp) {
                // For basedata fields the key_id entry reuses the field's caption, for example
                // "supplier" and "supplier_id".
                props.put(key + "_id", caption);
            }
        }
    }

    /**
     * 字段下拉项：值为字段标识，名称为字段名称
     *
     * @return 新建的可修改列表
     */
    public static List<ComboItem> buildPropComboItems(Map<String, String> propMap) {
        // Items follow the map's iteration order.
        List<ComboItem> items = new ArrayList<>(propMap.size());
        for (Map.Entry<String, String> entry : propMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(entry.getValue()));
            item.setValue(entry.getKey());
            items.add(item);
        }
        return items;
    }
}
