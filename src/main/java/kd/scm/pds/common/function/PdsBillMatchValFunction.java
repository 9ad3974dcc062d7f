/*
 * Resolves the value used to match a parent bill. Ordinary keys read the bill's own field. Keys in
 * the special-field set resolve to a business node id: from the bill's currentnode field, or, for
 * special bills and bills without that field, looked up in pds_biznode by entity name. Basedata
 * values come back as primary keys.
 */
package kd.scm.pds.common.function;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取父单据的匹配值：普通字段取单据同名字段；特殊字段（业务节点）取单据当前节点，特殊单据取其业务对象的节点
 */
public class PdsBillMatchValFunction implements IGetValFunction {

    private final Set<String> specialFields;
    private final Set<String> specialBills;

    public PdsBillMatchValFunction(Set<String> specialFields, Set<String> specialBills) {
        this.specialFields = specialFields;
        this.specialBills = specialBills;
    }

    @Override
    public Object getValue(DynamicObject bill, String key) {
        if (bill == null) {
            return null;
        }
        String entityKey = bill.getDataEntityType().getName();
        if (!specialFields.contains(key)) {
            // A key the bill type doesn't declare yields null instead of being read with get.
            return bill.getDataEntityType().getProperties().get(key) == null ? null : pk(bill.get(key));
        }
        if (!specialBills.contains(entityKey) && bill.getDataEntityType().getProperties().get("currentnode") != null) {
            return pk(bill.get("currentnode"));
        }
        // Returns null when no node is registered for the entity.
        DynamicObject node = QueryServiceHelper.queryOne("pds_biznode", "id",
                new QFilter("bizobject", "=", entityKey).toArray());
        return node == null ? null : node.get("id");
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
