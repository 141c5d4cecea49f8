// Plain stand-in of the platform's BusinessDataServiceHelper: loads objects from the in-memory store with the id and the named fields only.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters, null);
        return found.isEmpty() ? null : select(found.get(0), fields);
    }

    /**
     * orderBy takes one field here (see DataStore.find); the platform also accepts several
     * comma-separated fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.find(entity, filters, orderBy).stream().map(obj -> select(obj, fields)).toArray(DynamicObject[]::new);
    }

    private static DynamicObject select(DynamicObject obj, String fields) {
        DynamicObject selected = new DynamicObject(obj.getDataEntityType());
        selected.set("id", obj.get("id"));
        for (String field : fields.split(",")) {
            selected.set(field.trim(), obj.get(field.trim()));
        }
        return selected;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> DataStore.get(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", DataStore.newId());
        return obj;
    }
}
