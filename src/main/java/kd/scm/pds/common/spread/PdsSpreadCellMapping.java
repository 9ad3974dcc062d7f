/*
 * Holds the editable cells of a spread-mode grid and round-trips them through JSON, so they can be
 * kept as text in the page cache between rendering and saving. Each CellRef records the spread row
 * and column, the display value at render time, and the data source row and field to write back
 * to. When a changed cell comes back, findCell looks up its ref by position.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 表格模式的可编辑单元格：表格中的行列、渲染时的原值，以及回写的数据源行与字段
 */
public class PdsSpreadCellMapping {

    /**
     * Starts empty and is replaced wholesale by setEditableCells or fromJson; the list passed in
     * is held directly, not copied.
     */
    private List<CellRef> editableCells = new ArrayList<>();

    public List<CellRef> getEditableCells() {
        return editableCells;
    }

    public void setEditableCells(List<CellRef> editableCells) {
        this.editableCells = editableCells;
    }

    public void addEditableCell(CellRef ref) {
        editableCells.add(ref);
    }

    /**
     * 该行列的可编辑单元格，没有时为 null
     */
    public CellRef findCell(int spreadRow, int spreadCol) {
        // Linear scan in insertion order; if two refs share a position, the first one added wins.
        for (CellRef ref : editableCells) {
            if (ref.getSpreadRow() == spreadRow && ref.getSpreadCol() == spreadCol) {
                return ref;
            }
        }
        return null;
    }

    /** 存入页面缓存的文本 */
    public String toJson() {
        // fastjson writes each CellRef through its getters; fromJson rebuilds them with the
        // no-argument constructor and the setters.
        return JSON.toJSONString(editableCells);
    }

    public static PdsSpreadCellMapping fromJson(String json) {
        PdsSpreadCellMapping mapping = new PdsSpreadCellMapping();
        // Null or empty text yields a mapping with no cells, so findCell then always returns null.
        // The parsed list is wrapped in an ArrayList so that addEditableCell can append to it.
        if (json != null && !json.isEmpty()) {
            mapping.setEditableCells(new ArrayList<>(JSON.parseArray(json, CellRef.class)));
        }
        return mapping;
    }

    /**
     * 一个可编辑单元格
     */
    public static class CellRef {

        private int spreadRow;
        private int spreadCol;
        private String originalValue;
        private int sourceIndex;
        private String fieldKey;
        private String alias;

        /**
         * Used by fastjson in fromJson to create refs before filling their fields.
         */
        public CellRef() {
        }

        public CellRef(int spreadRow, int spreadCol, String originalValue, int sourceIndex, String fieldKey, String alias) {
            this.spreadRow = spreadRow;
            this.spreadCol = spreadCol;
            this.originalValue = originalValue;
            this.sourceIndex = sourceIndex;
            this.fieldKey = fieldKey;
            this.alias = alias;
        }

        public int getSpreadRow() {
            return spreadRow;
        }

        public void setSpreadRow(int spreadRow) {
            this.spreadRow = spreadRow;
        }

        public int getSpreadCol() {
            return spreadCol;
        }

        public void setSpreadCol(int spreadCol) {
            this.spreadCol = spreadCol;
        }

        /** 渲染时的显示值，为 null 时任何值都算改过 */
        public String getOriginalValue() {
            return originalValue;
        }

        public void setOriginalValue(String originalValue) {
            this.originalValue = originalValue;
        }

        /** 数据源行序号 */
        public int getSourceIndex() {
            return sourceIndex;
        }

        public void setSourceIndex(int sourceIndex) {
            this.sourceIndex = sourceIndex;
        }

        /** 回写的业务字段 */
        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        /** 字段映射的别名 */
        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }
}
