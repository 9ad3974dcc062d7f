/*
 * Holds, per target entry key, the fetched rows, the target-to-source field mapping, the target
 * field definitions and the origin of the rows. Every map is a LinkedHashMap, so iteration follows
 * the order in which targets were registered. PdsDataSourceExecutor fills it through addTarget and
 * through the live maps that the getters return; readers see those same maps.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据源配置的取数结果：按目标分录的数据行、字段映射（目标字段 → 数据源字段）、目标字段类型与来源
 */
public class PdsDataSourceResult {

    /**
     * 分录数据的来源
     */
    public enum Source {
        /** 未启用或没有取数 */
        NONE,
        /** 按数据源配置查询 */
        DATASOURCE
    }

    private final String entryType;
    /**
     * Every registered target has a list here, possibly empty.
     */
    private final Map<String, List<DynamicObject>> entryDataMap = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> fieldMaps = new LinkedHashMap<>();
    private final Map<String, Map<String, DataSourceField>> fieldTypes = new LinkedHashMap<>();
    /**
     * A key that is absent from this map reads as NONE through getSource.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();

    public PdsDataSourceResult(String entryType) {
        this.entryType = entryType;
    }

    /** 配置的分录类型 */
    public String getEntryType() {
        return entryType;
    }

    /** 没有任何分录数据行 */
    public boolean isEmpty() {
        // This is also true when no target is registered at all.
        for (List<DynamicObject> rows : entryDataMap.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live map is returned, so adding rows through it changes this result.
     */
    public Map<String, List<DynamicObject>> getEntryDataMap() {
        return entryDataMap;
    }

    /** 目标分录的字段映射：目标字段 → 数据源字段 */
    public Map<String, String> getFieldMaps(String entryKey) {
        // The first access creates and stores an empty map, so even a read registers the key.
        return fieldMaps.computeIfAbsent(entryKey, k -> new LinkedHashMap<>());
    }

    /** 目标分录的目标字段定义 */
    public Map<String, DataSourceField> getFieldTypes(String entryKey) {
        return fieldTypes.computeIfAbsent(entryKey, k -> new LinkedHashMap<>());
    }

    public Source getSource(String entryKey) {
        return sources.getOrDefault(entryKey, Source.NONE);
    }

    /** 登记一个目标分录及其来源；数据行另加 */
    void addTarget(String entryKey, Source source) {
        // An existing row list is kept, so registering a target again never drops rows.
        entryDataMap.computeIfAbsent(entryKey, k -> new ArrayList<>());
        // For example addTarget(k, DATASOURCE) followed by addTarget(k, NONE) leaves DATASOURCE.
        if (source != Source.NONE || !sources.containsKey(entryKey)) {
            sources.put(entryKey, source);
        }
    }

    /**
     * 目标字段定义：数据类型代码、基础资料实体与列名
     */
    public static class DataSourceField {

        private final String dataType;
        private final String baseEntity;
        /**
         * Holds the colname column from field_json.
         */
        private final String caption;

        public DataSourceField(String dataType, String baseEntity, String caption) {
            this.dataType = dataType;
            this.baseEntity = baseEntity;
            this.caption = caption;
        }

        public String getDataType() {
            return dataType;
        }

        public String getBaseEntity() {
            return baseEntity;
        }

        public String getCaption() {
            return caption;
        }
    }
}
