// Stand-in for the form platform's delete service: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.delete(type.getName(), new QFilter[] {new QFilter("id", "in", pks)});
    }
}
