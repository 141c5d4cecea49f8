// Plain stand-in of the platform's QueryServiceHelper: queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    /**
     * The fields argument is ignored and whole stored objects come back, whereas the platform
     * returns only the selected fields.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection objs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        objs.addAll(DataStore.find(entity, filters, null));
        return objs;
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get(entity, pk) != null;
    }
}
