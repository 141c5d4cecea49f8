// Plain stand-in of the platform's ORMUtil: turns DataSet rows into objects of an entity.
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entity) {
        DynamicObjectCollection objs = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        for (Map<String, Object> row : ds.getRows()) {
            DynamicObject obj = objs.addNew();
            row.forEach(obj::set);
        }
        return objs;
    }
}
