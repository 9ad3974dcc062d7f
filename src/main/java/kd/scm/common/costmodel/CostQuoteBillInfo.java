/*
 * Holds one selected bill row for cost quotation: its row index, material id, supplier id and a
 * map for extra data. CostModelUtils reads only the first three when it opens the quotation form.
 */
package kd.scm.common.costmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * 成本报价的单据分录信息：一条所选分录
 */
public class CostQuoteBillInfo {

    private int rowIndex;
    private long materialId;
    private long supplierId;
    /**
     * Created with the object and returned as is by the getter, so callers add entries directly;
     * there is no setter.
     */
    private final Map<String, Object> extendData = new HashMap<>(4);

    /**
     * 分录行号，报价返回时按行号回写
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(long supplierId) {
        this.supplierId = supplierId;
    }

    /**
     * 扩展数据，如 count：所选分录的供应商数（Integer）
     */
    public Map<String, Object> getExtendData() {
        return extendData;
    }
}
