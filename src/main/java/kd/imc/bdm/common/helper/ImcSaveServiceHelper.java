/*
 * Wraps the platform save service so that a single object, an array or a list can be saved, and a
 * single object updated. Each form is first turned into the array the service takes.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.SaveServiceHelper;

/** Saves through the platform's save service. */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public static void save(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }

    public static void save(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject obj) {
        SaveServiceHelper.update(new DynamicObject[]{obj});
    }
}
