/*
 * Two helpers on platform dynamic objects: one lists the property names of an object's entity
 * type, the other renumbers the seq field of an entry collection.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 对象的全部属性名
     */
    public static List<String> getDynamicAllProperties(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        // Names come from the entity type, so every declared property is listed whether or not it
        // holds a value.
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    /**
     * 分录行号重排为 1..n
     */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        // Rows are numbered in collection order from 1, so after the second of three rows is
        // removed, the others become 1 and 2.
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            row.set("seq", seq++);
        }
    }
}
