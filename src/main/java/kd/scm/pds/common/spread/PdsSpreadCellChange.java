/*
 * Immutable record of one edited report cell, pairing its grid position (row and grid field key)
 * with the data source row index and business field it writes back to, plus the old and new
 * values. All fields are final and set only by the constructor, so an instance cannot change after
 * it is created.
 */
package kd.scm.pds.common.spread;

/**
 * 报表中一个改过的单元格：所在行与列、回写的数据源行与业务字段、原值与新值
 */
public class PdsSpreadCellChange {

    private final int gridRow;
    private final String gridFieldKey;
    private final int sourceIndex;
    private final String fieldKey;
    private final Object oldValue;
    private final Object newValue;

    public PdsSpreadCellChange(int gridRow, String gridFieldKey, int sourceIndex, String fieldKey, Object oldValue,
            Object newValue) {
        this.gridRow = gridRow;
        this.gridFieldKey = gridFieldKey;
        this.sourceIndex = sourceIndex;
        this.fieldKey = fieldKey;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getGridRow() {
        return gridRow;
    }

    public String getGridFieldKey() {
        return gridFieldKey;
    }

    /** 数据源行序号 */
    public int getSourceIndex() {
        return sourceIndex;
    }

    /** 回写的业务字段 */
    public String getFieldKey() {
        return fieldKey;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // Values print through PdsSpreadHelper.strVal, so null shows as an empty string and 10.00
        // as 10, e.g. "qty[3]:  -> 10".
        return fieldKey + "[" + sourceIndex + "]: " + PdsSpreadHelper.strVal(oldValue) + " -> " + PdsSpreadHelper.strVal(newValue);
    }
}
