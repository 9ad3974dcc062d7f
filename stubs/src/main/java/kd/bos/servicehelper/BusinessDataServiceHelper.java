// Stand-in for the form platform's business-data service: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.Metadata;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.getEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.find(type.getName(), pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * This stub ignores selectProperties and returns every property of each row, unlike the
     * platform's load, which fills only the properties named there.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        // Nothing is cached in this stub: each call reads the in-memory store again, unlike the
        // platform, which serves repeated reads of the same data from its cache.
        List<DynamicObject> rows = DataStore.select(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
