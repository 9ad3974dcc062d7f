// Stand-in for the form platform's batch row values: values by field and row index: a plain in-memory version, not the platform itself.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();

    /**
     * This stub ignores the field names, so a row holds whatever fields set gives it.
     */
    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    /** The stand-in's own: the values of each row, in row order. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
