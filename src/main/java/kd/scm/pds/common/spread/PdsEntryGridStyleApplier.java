/*
 * Colors cells of the entry-mode report grid. Both public methods build one CellStyle per cell,
 * holding row, column key and back color, for the builder's non-id columns. They send the list in
 * a single setCellStyle call on the report entry grid, and send nothing when the list is empty.
 */
package kd.scm.pds.common.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.CellStyle;
import kd.bos.form.control.EntryGrid;

/**
 * 分录模式报表的单元格样式：字段映射配置的背景色，合计行的底色
 */
public class PdsEntryGridStyleApplier {

    /** 合计行底色 */
    public static final String AGG_ROW_COLOR = "#FCE4D6";

    private PdsEntryGridStyleApplier() {
    }

    /**
     * 配置了背景色的列，数据行都用该背景色
     */
    public static void applyStyles(IFormView view, PdsSpreadFullConfig config, PdsEntryGridBuilder builder, int rowCount) {
        if (config == null || builder == null) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>();
        for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
            String color = column.getMapping().getStyle();
            // Colors are trimmed, and a blank or missing color leaves the column unstyled. Only
            // rows 0 to rowCount-1 get the color, so the caller's rowCount decides whether total
            // rows are included.
            if (column.isIdColumn() || color == null || color.trim().isEmpty()) {
                continue;
            }
            for (int row = 0; row < rowCount; row++) {
                styles.add(style(row, column.getKey(), color.trim()));
            }
        }
        setStyles(view, styles);
    }

    /**
     * 合计行的各列用合计行底色
     */
    public static void applyAggRowStyles(IFormView view, PdsEntryGridBuilder builder, int[] aggRowIndices) {
        if (builder == null || aggRowIndices == null) {
            return;
        }
        List<CellStyle> styles = new ArrayList<>();
        for (int row : aggRowIndices) {
            // Every non-id column of a total row gets the total color, numeric or not.
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                if (!column.isIdColumn()) {
                    styles.add(style(row, column.getKey(), AGG_ROW_COLOR));
                }
            }
        }
        setStyles(view, styles);
    }

    private static CellStyle style(int row, String fieldKey, String backColor) {
        CellStyle style = new CellStyle();
        style.setRow(row);
        style.setFieldKey(fieldKey);
        style.setBackColor(backColor);
        return style;
    }

    private static void setStyles(IFormView view, List<CellStyle> styles) {
        if (!styles.isEmpty()) {
            EntryGrid grid = view.getControl(PdsEntryGridBuilder.ENTRY_KEY);
            grid.setCellStyle(styles);
        }
    }
}
