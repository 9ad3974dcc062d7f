/*
 * Turns a PdsSpreadFullConfig into the dynamic column set and data rows for the entryentity grid,
 * and registers those columns with the form's control metadata, entity type and data model. The
 * caller configures it (preview mode, filters, seed or cached rows, pre-resolved dimensions), then
 * calls initForDataLoading. After that, the form event hooks read the lazily built column map.
 * Every setter that changes what the columns depend on clears that map, so the next getColumns
 * rebuilds it. PdsEntryGridDataLoader later stores the cell-to-source index through
 * setMatrixToSourceIndexArray.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 分录模式报表的列与数据准备：按配置的行维度、列维度（列分组字段的取值）与数值字段生成 entryentity 的动态列，
 * 一个行维度键一行，每个数值字段按列维度值各一列（别名_维度键）；基础资料列另有隐藏的 别名_id 列存主键
 */
public class PdsEntryGridBuilder {

    /** 报表分录 */
    public static final String ENTRY_KEY = "entryentity";

    private final PdsSpreadFullConfig config;
    private List<DynamicObject> sourceObjs;
    private boolean previewMode;
    private QFilter[] qfilters;
    /**
     * Null means not yet resolved; an empty map means no column grouping, in which case
     * buildColumns emits one undimensioned column per value field.
     */
    private LinkedHashMap<String, String> colDimValues;
    private LinkedHashMap<String, String> colDetailValues;
    private List<Map<String, Object>> seedQueryDataList;
    private List<Map<String, Object>> cachedQueryDataList;
    private List<Map<String, Object>> dataList;
    /**
     * Row-major: the cell at grid row r and dimension index c sits at r * matrixColDimSize + c.
     */
    private int[] matrixToSourceIndexArray;
    private int matrixColDimSize;
    /**
     * Lazily built cache; null forces a rebuild on the next getColumns call.
     */
    private LinkedHashMap<String, GridColumn> columns;

    /**
     * @param config 配置
     * @param sourceObjs 数据源分录行，可为空；实体有分录状态字段时只留正常状态的行
     */
    public PdsEntryGridBuilder(PdsSpreadFullConfig config, List<DynamicObject> sourceObjs) {
        this.config = config;
        // The entry status filter runs only when rows were given and the entity has such a field;
        // a null list stays null so initForDataLoading can query rows by filter instead.
        this.sourceObjs = sourceObjs != null && PdsSpreadCacheManager.hasEntryStatusField(config)
                ? PdsSpreadCacheManager.filterByEntryStatus(sourceObjs) : sourceObjs;
    }

    public PdsSpreadFullConfig getFullConfig() {
        return config;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
        // Drops the cached columns so they are rebuilt on the next getColumns call.
        columns = null;
    }

    /** 预览：只有列，没有数据 */
    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setQFilters(QFilter[] qfilters) {
        this.qfilters = qfilters;
    }

    public QFilter[] getQFilters() {
        return qfilters;
    }

    /** 切换视图时复用的上次数据行 */
    public void setSeedQueryDataList(List<Map<String, Object>> seedQueryDataList) {
        this.seedQueryDataList = seedQueryDataList;
    }

    /** 维度解析时预取的数据行 */
    public void setCachedQueryDataList(List<Map<String, Object>> cachedQueryDataList) {
        this.cachedQueryDataList = cachedQueryDataList;
    }

    /** 已解析的列维度（维度键 → 名称）与明细 */
    public void setPreresolvedDimValues(LinkedHashMap<String, String> dimValues, LinkedHashMap<String, String> detailValues) {
        this.colDimValues = dimValues;
        this.colDetailValues = detailValues;
        // Columns are generated per column dimension, so the cache is cleared whenever the
        // dimensions are replaced.
        columns = null;
    }

    /** 列维度：维度键 → 名称；未解析时为 null，配置没有列分组时为空 */
    public LinkedHashMap<String, String> getColDimValues() {
        return colDimValues;
    }

    /** 列维度明细：维度键 → 编码与名称 */
    public LinkedHashMap<String, String> getColDetailValues() {
        return colDetailValues;
    }

    /** 数据源分录行：给定的行，或按过滤条件取到的行 */
    public List<DynamicObject> getSourceObjs() {
        return sourceObjs;
    }

    /** 报表的数据行（按字段映射展开） */
    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    /** 网格单元格（行 × 列维度）到数据源行序号的映射，-1 为无数据 */
    public int[] getMatrixToSourceIndexArray() {
        return matrixToSourceIndexArray;
    }

    public int getMatrixColDimSize() {
        return matrixColDimSize;
    }

    public void setMatrixToSourceIndexArray(int[] matrixToSourceIndexArray, int colDimSize) {
        this.matrixToSourceIndexArray = matrixToSourceIndexArray;
        this.matrixColDimSize = colDimSize;
    }

    /**
     * 取数准备：没有数据源行时按过滤条件取行，生成数据行，未预先解析时自行解析列维度，再生成列
     */
    public void initForDataLoading() {
        // Rows are queried only when none were supplied, filters are set and this is not a
        // preview; otherwise sourceObjs may remain null.
        if (sourceObjs == null && qfilters != null && !previewMode) {
            sourceObjs = PdsSpreadMatrixDataLoader.loadRows(config, qfilters);
        }
        // Precedence: seed rows from a previous view, then prefetched rows, then freshly mapped
        // source rows; a preview with neither seed nor cached rows gets an empty list.
        if (seedQueryDataList != null) {
            dataList = seedQueryDataList;
        } else if (cachedQueryDataList != null) {
            dataList = cachedQueryDataList;
        } else {
            dataList = previewMode ? new ArrayList<>()
                    : PdsSpreadMatrixDataLoader.mapDynamicObjects(config.getFieldMappings(), sourceObjs, config.getEntryEntityKey());
        }
        // Dimensions are resolved from dataList only when not pre-resolved and not previewing; a
        // preview with nothing pre-resolved keeps colDimValues null, giving one column per value
        // field.
        if (colDimValues == null && !previewMode) {
            LinkedHashMap<String, String> details = new LinkedHashMap<>();
            colDimValues = PdsEntryGridDimResolver.resolveColDims(config, dataList, details);
            colDetailValues = details;
        }
        // The dimensions may have just changed, so the column cache is dropped.
        columns = null;
    }

    /** 网格列：列标识 → 列 */
    public Map<String, GridColumn> getColumns() {
        if (columns == null) {
            columns = buildColumns();
        }
        return columns;
    }

    /** 该列标识的列，没有时为 null */
    public GridColumn getColumn(String key) {
        return getColumns().get(key);
    }

    /** 网格列标识 → 字段映射（含 _id 列） */
    public Map<String, PdsSpreadFullConfig.FieldMapping> getFieldKeyMappingMap() {
        // Keys include the hidden _id columns, which map to the same FieldMapping as their visible
        // column.
        Map<String, PdsSpreadFullConfig.FieldMapping> map = new LinkedHashMap<>();
        getColumns().forEach((key, column) -> map.put(key, column.getMapping()));
        return map;
    }

    private LinkedHashMap<String, GridColumn> buildColumns() {
        LinkedHashMap<String, GridColumn> result = new LinkedHashMap<>();
        // Role 1 mappings are the row dimension columns; they come first, once each, with no
        // dimension key.
        for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("1")) {
            addColumn(result, mapping, null, mapping.resolveAlias(), fieldCaption(mapping));
        }
        // A single null entry stands for no column grouping, so value fields still get one column
        // each, keyed by alias alone.
        List<String> dims = colDimValues == null || colDimValues.isEmpty()
                ? Collections.singletonList((String) null) : new ArrayList<>(colDimValues.keySet());
        // Dimension is the outer loop, so columns are grouped by dimension: with value aliases
        // amount and qty and dimensions A and B the order is amount_A, qty_A, amount_B, qty_B.
        for (String dim : dims) {
            for (PdsSpreadFullConfig.FieldMapping mapping : config.getFieldMappingsByRole("3")) {
                String key = dim == null ? mapping.resolveAlias() : mapping.resolveAlias() + "_" + dim;
                // The caption is the dimension name, a space, then the field caption, e.g. "East
                // Amount" for dimension A named East.
                String caption = dim == null ? fieldCaption(mapping) : colDimValues.get(dim) + " " + fieldCaption(mapping);
                addColumn(result, mapping, dim, key, caption);
            }
        }
        return result;
    }

    private void addColumn(Map<String, GridColumn> result, PdsSpreadFullConfig.FieldMapping mapping, String dim, String key,
            String caption) {
        // Formula columns are always decimal whatever the mapped field's type; basedata values
        // show as text, and a hidden long column key_id is added right after to hold the primary
        // key, sharing mapping, dimension and caption.
        String type = mapping.hasFormula() ? "decimal" : valueType(mapping);
        result.put(key, new GridColumn(key, mapping, dim, "basedata".equals(type) ? "text" : type, caption, false));
        if ("basedata".equals(type)) {
            result.put(key + "_id", new GridColumn(key + "_id", mapping, dim, "long", caption, true));
        }
    }

    /** 字段的值类型：按配置的数据类型，没有时按业务字段 */
    private String valueType(PdsSpreadFullConfig.FieldMapping mapping) {
        // An explicit data type code in the mapping wins; otherwise a code is derived from the
        // business property class, and anything unrecognised, including no property at all, falls
        // back to 0, which maps to text.
        String dataType = mapping.getDataType();
        if (dataType == null || dataType.isEmpty()) {
            IDataEntityProperty prop = businessProperty(mapping);
            dataType = prop instanceof IntegerProp ? "1" : prop instanceof LongProp ? "2" : prop instanceof DecimalProp ? "3"
                    : prop instanceof BooleanProp ? "7" : prop instanceof BasedataProp ? "8" : "0";
        }
        switch (dataType) {
            case "1":
                return "integer";
            case "2":
                return "long";
            case "3":
                return "decimal";
            case "7":
                return "boolean";
            case "8":
                return "basedata";
            default:
                return "text";
        }
    }

    private IDataEntityProperty businessProperty(PdsSpreadFullConfig.FieldMapping mapping) {
        // The entity type is fetched only when fieldPath yields a path; a missing path or entity
        // type gives null, which callers treat as a text field captioned by its alias.
        String field = PdsSpreadMatrixDataLoader.fieldPath(mapping.getFieldKey(), config.getEntryEntityKey());
        MainEntityType type = field == null ? null : MetadataServiceHelper.getDataEntityType(config.getEntityKey());
        return type == null ? null : type.findProperty(field);
    }

    private String fieldCaption(PdsSpreadFullConfig.FieldMapping mapping) {
        IDataEntityProperty prop = businessProperty(mapping);
        // Prefers the business field's display name; falls back to the alias when no property is
        // found.
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDisplayNameText() : mapping.resolveAlias();
    }

    /**
     * 报表分录的列加入表单的控件元数据
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // One meta entry per column in column order; _id columns are included but flagged
        // invisible.
        List<Map<String, Object>> metas = new ArrayList<>();
        for (GridColumn column : getColumns().values()) {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("key", column.getKey());
            meta.put("caption", column.getCaption());
            meta.put("type", column.getType());
            meta.put("visible", !column.isIdColumn());
            metas.add(meta);
        }
        Map<String, Object> grid = new HashMap<>(2);
        grid.put("id", ENTRY_KEY);
        grid.put("columns", metas);
        e.getItems().add(grid);
    }

    /**
     * 表单的实体类型：原类型的副本，报表分录加上动态列
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The dynamic columns are registered on the entry item type reached through the cloned
        // type, and that clone becomes the form's entity type.
        MainEntityType type = (MainEntityType) e.getOriginalEntityType().clone();
        registerColumns(((EntryProp) type.getProperty(ENTRY_KEY)).getItemType());
        e.setNewEntityType(type);
    }

    /** 数据模型的报表分录类型中补上缺少的动态列 */
    public void ensureDynamicPropsRegistered(IDataModel model) {
        // Patches the model's entity type; repeat calls add nothing because registerColumns only
        // adds missing keys.
        registerColumns(((EntryProp) model.getDataEntityType().getProperty(ENTRY_KEY)).getItemType());
    }

    /** 报表分录数据集合的行类型中补上缺少的动态列 */
    public void ensureCollectionTypeRegistered(IDataModel model) {
        // Patches the row type of the live entry collection, which is a separate target from the
        // model's entity type.
        registerColumns(model.getEntryEntity(ENTRY_KEY).getDynamicObjectType());
    }

    private void registerColumns(DynamicObjectType rowType) {
        for (GridColumn column : getColumns().values()) {
            // An existing property with the same key is kept as it is, even if its type differs
            // from the column's.
            if (rowType.getProperty(column.getKey()) == null) {
                DynamicProperty prop = newProperty(column);
                prop.setDisplayNameText(column.getCaption());
                rowType.registerProperty(prop);
            }
        }
    }

    private static DynamicProperty newProperty(GridColumn column) {
        // Text and any other type become a plain text property; basedata never arrives here
        // because addColumn stores it as text plus a long _id column.
        switch (column.getType()) {
            case "integer":
                return new IntegerProp(column.getKey());
            case "long":
                return new LongProp(column.getKey());
            case "decimal":
                return new DecimalProp(column.getKey());
            case "boolean":
                return new BooleanProp(column.getKey());
            default:
                return new DynamicProperty(column.getKey(), "text");
        }
    }

    /** 绑定数据前隐藏存主键的 _id 列 */
    public void beforeBindData(IFormView view) {
        List<String> idKeys = new ArrayList<>();
        getColumns().values().forEach(column -> {
            if (column.isIdColumn()) {
                idKeys.add(column.getKey());
            }
        });
        if (!idKeys.isEmpty()) {
            // Hidden on the view as well as being flagged invisible in the control metadata.
            view.setVisible(false, idKeys.toArray(new String[0]));
        }
    }

    /** 报表分录的动态列没有元数据中的控件时，给出其编辑控件 */
    public void onGetControl(OnGetControlArgs e, IFormView view, IDataModel model) {
        // Acts only when no control exists and the key is one of the generated columns; the
        // properties are registered first so the FieldEdit has a field to bind to.
        if (e.getControl() == null && getColumns().containsKey(e.getKey())) {
            ensureDynamicPropsRegistered(model);
            e.setControl(new FieldEdit(e.getKey(), view));
        }
    }

    /**
     * 网格的一列：列标识、字段映射、所属列维度键、值类型、标题，是否为存主键的 _id 列
     */
    public static class GridColumn {

        private final String key;
        private final PdsSpreadFullConfig.FieldMapping mapping;
        private final String dimKey;
        private final String type;
        private final String caption;
        private final boolean idColumn;

        GridColumn(String key, PdsSpreadFullConfig.FieldMapping mapping, String dimKey, String type, String caption,
                boolean idColumn) {
            this.key = key;
            this.mapping = mapping;
            this.dimKey = dimKey;
            this.type = type;
            this.caption = caption;
            this.idColumn = idColumn;
        }

        public String getKey() {
            return key;
        }

        public PdsSpreadFullConfig.FieldMapping getMapping() {
            return mapping;
        }

        /** 列维度键，行维度列与没有列维度时为 null */
        public String getDimKey() {
            return dimKey;
        }

        public String getType() {
            return type;
        }

        public String getCaption() {
            return caption;
        }

        public boolean isIdColumn() {
            return idColumn;
        }

        public boolean isRowDim() {
            // Decided by the mapping's role, so both a row dimension column and its _id twin
            // report true.
            return "1".equals(mapping.getRole());
        }

        public boolean isNumeric() {
            // _id columns are excluded even though their type is long.
            return !idColumn && ("decimal".equals(type) || "integer".equals(type) || "long".equals(type));
        }

        /** 用户可编辑：数值列，非公式、非锁定，配置未全部锁定且非预览 */
        public boolean isEditable(PdsSpreadFullConfig config, boolean preview) {
            // Row dimensions and _id columns are never editable; lockAll or preview locks every
            // other column too.
            return !isRowDim() && !idColumn && !mapping.hasFormula() && !mapping.isLocked() && !config.isLockAll() && !preview;
        }

        /** 改动回写业务字段：数值列且映射了业务字段 */
        public boolean isWriteBack() {
            // Any non-row column whose mapping names a business field qualifies, including an _id
            // column.
            return !isRowDim() && mapping.getFieldKey() != null && !mapping.getFieldKey().trim().isEmpty();
        }
    }
}
