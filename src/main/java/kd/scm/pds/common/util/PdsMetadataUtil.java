package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具：实体字段与名称
 */
public class PdsMetadataUtil {

    private PdsMetadataUtil() {
    }

    /**
     * 实体字段（分录字段为 "分录.字段"）与名称
     *
     * @param entityNumber 实体
     */
    public static Map<String, String> getProMap(String entityNumber) {
        return getAllProMap(entityNumber, false, true);
    }

    /**
     * 实体字段与名称
     *
     * @param entityNumber 实体
     * @param includeRefId 基础资料字段另加 "字段_id"
     * @param includeEntries 包含分录字段 "分录.字段"
     */
    public static Map<String, String> getAllProMap(String entityNumber, boolean includeRefId, boolean includeEntries) {
        Map<String, String> proMap = new LinkedHashMap<>();
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        putProperties(proMap, type, "", includeRefId);
        if (includeEntries) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    putProperties(proMap, ((EntryProp) p).getItemType(), p.getName() + ".", includeRefId);
                }
            }
        }
        return proMap;
    }

    private static void putProperties(Map<String, String> proMap, DynamicObjectType type, String prefix, boolean includeRefId) {
        for (IDataEntityProperty p : type.getProperties()) {
            String key = p.getName();
            if (p instanceof EntryProp || "id".equals(key) || "seq".equals(key)) {
                continue;
            }
            String caption = ((DynamicProperty) p).getDisplayNameText();
            proMap.put(prefix + key, caption);
            if (includeRefId && p instanceof BasedataProp) {
                proMap.put(prefix + key + "_id", caption);
            }
        }
    }

    /**
     * 下拉项：值为字段，名称为字段名称
     */
    public static List<ComboItem> buildPropComboItems(Map<String, String> proMap) {
        List<ComboItem> items = new ArrayList<>(proMap.size());
        for (Map.Entry<String, String> entry : proMap.entrySet()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(entry.getValue()));
            item.setValue(entry.getKey());
            items.add(item);
        }
        return items;
    }
}
