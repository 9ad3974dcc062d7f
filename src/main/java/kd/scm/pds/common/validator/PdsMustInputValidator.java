/*
 * Checks a bill against the required-field map held in the validator data, keyed by "field" or
 * "entry.field" with captions as values. A header field is checked once; an entry field is checked
 * on every row, and each empty row is reported with its 1-based row number. Failures are gathered
 * into a single message on the data object, while success leaves the data untouched.
 */
package kd.scm.pds.common.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 组件必录校验：配置的必录字段为空时校验不通过，并列出这些字段（分录字段带行号）
 */
public class PdsMustInputValidator implements ISrcValidator {

    @Override
    public void validate(PdsMustInputValidatorData data) {
        DynamicObject bill = data.getBillObj();
        List<String> emptyFields = new ArrayList<>();
        for (Map.Entry<String, String> field : data.getMustInputProMap().entrySet()) {
            // Keys are split on dots; with more than one part, the first part is treated as the
            // entry and the second as the field.
            String[] keys = field.getKey().split("\\.");
            if (keys.length == 1) {
                if (isEmpty(bill.get(keys[0]))) {
                    emptyFields.add(field.getValue());
                }
                continue;
            }
            List<DynamicObject> rows = bill.getDynamicObjectCollection(keys[0]);
            // An entry with no rows reports nothing for its fields.
            for (int i = 0; i < rows.size(); i++) {
                if (isEmpty(rows.get(i).get(keys[1]))) {
                    // Example: with "entryentity.qty" mapped to "Qty" and the second row empty,
                    // the entry reads "Qty（第2行）".
                    emptyFields.add(String.format(ResManager.loadKDString("%1$s（第%2$s行）", "PdsMustInputValidator_0",
                            "scm-pds-common"), field.getValue(), i + 1));
                }
            }
        }
        // Nothing is written on success, so the default success and empty message remain.
        if (!emptyFields.isEmpty()) {
            data.setSucced(false);
            data.setMessage(String.format(ResManager.loadKDString("请填写必录字段：%s。", "PdsMustInputValidator_1",
                    "scm-pds-common"), String.join("、", emptyFields)));
        }
    }

    private static boolean isEmpty(Object value) {
        // An empty collection, such as an unfilled multi-basedata field or entry, counts as empty.
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // BigDecimal is tested with signum so 0.5 is not cut to 0, while 0.00 counts as empty.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value == null || value.toString().trim().isEmpty();
    }
}
