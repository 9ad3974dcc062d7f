/*
 * Unwraps a multi-select base data value into the objects it refers to. It reads each row's
 * fbasedataid and skips rows whose reference is null, so the result can be shorter than the input.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MultiBasedataUtils {

    private MultiBasedataUtils() {
    }

    /**
     * 多选基础资料引用的资料
     *
     * @param rows 多选基础资料值
     */
    public static List<DynamicObject> getMultiBasedataObjs(DynamicObjectCollection rows) {
        List<DynamicObject> objs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject obj = row.getDynamicObject("fbasedataid");
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs;
    }
}
