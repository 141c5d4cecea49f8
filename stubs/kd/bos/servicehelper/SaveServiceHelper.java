// Plain stand-in of the platform's SaveServiceHelper: stores copies of objects in the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {

    /** Stores copies; an object without an id gets a fresh one first. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (obj.getLong("id") == 0) {
                obj.set("id", DataStore.newId());
            }
            DataStore.put(obj);
        }
    }

    /** Writes the fields that each object holds over the stored object with its id. */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DynamicObject stored = DataStore.get(obj.getDataEntityType().getName(), obj.getPkValue());
            for (String name : obj.getDataEntityType().getPropertyNames()) {
                if (obj.get(name) != null) {
                    stored.set(name, obj.get(name));
                }
            }
            DataStore.put(stored);
        }
    }
}
