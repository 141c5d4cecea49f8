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

    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.put(obj);
        }
    }
}
