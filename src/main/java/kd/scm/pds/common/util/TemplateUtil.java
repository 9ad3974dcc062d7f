/*
 * Finds the component record attached to a bill by querying the component entity for rows whose
 * billid equals the bill's primary key.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模板组件工具
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * 单据的组件数据：组件实体中 billid 为单据 id 的记录
     *
     * @param bill 单据
     * @param compEntityKey 组件实体
     * @return 组件数据，没有时为 null
     */
    public static DynamicObject getCompData(DynamicObject bill, String compEntityKey) {
        // Only id, billid and ispurlistcomp are loaded, so other fields of the returned object are
        // not filled.
        DynamicObject[] rows = BusinessDataServiceHelper.load(compEntityKey, "id,billid,ispurlistcomp",
                new QFilter("billid", "=", bill.getPkValue()).toArray());
        // With several matching records, the first one returned wins.
        return rows.length == 0 ? null : rows[0];
    }
}
