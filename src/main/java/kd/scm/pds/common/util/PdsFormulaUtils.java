/*
 * Creates the calcformula custom control for an entity. The data sent to the control is the entity
 * number plus a list of key/name pairs from PdsMetadataUtil.getProMap, so entry fields appear as
 * "entry.field".
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;

/**
 * 公式控件工具
 */
public class PdsFormulaUtils {

    private PdsFormulaUtils() {
    }

    /**
     * 公式控件（calcformula）：可选的变量为业务对象的字段（含分录字段）
     *
     * @param view 界面
     * @param entityNumber 业务对象
     */
    public static Control createFormulaControl(IFormView view, String entityNumber) {
        List<Map<String, String>> fields = new ArrayList<>();
        // The order of getProMap's LinkedHashMap, which is metadata order, is kept in the field
        // list.
        for (Map.Entry<String, String> entry : PdsMetadataUtil.getProMap(entityNumber).entrySet()) {
            Map<String, String> field = new LinkedHashMap<>(2);
            field.put("key", entry.getKey());
            field.put("name", entry.getValue());
            fields.add(field);
        }
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("entity", entityNumber);
        data.put("fields", fields);
        // The control is only configured here; the caller is responsible for placing it on the
        // view.
        CustomControl control = new CustomControl("calcformula", view);
        control.setData(data);
        return control;
    }
}
