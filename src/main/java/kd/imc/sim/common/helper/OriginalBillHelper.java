/*
 * Loads the sim_original_bill objects whose ids are in the given array, with only the listed
 * fields, sorted by the given order.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Loads original bills. */
public class OriginalBillHelper {

    public static DynamicObject[] queryOriginalbillsByIds(Object[] ids, String fields, String orderBy) {
        return BusinessDataServiceHelper.load("sim_original_bill", fields, new QFilter("id", "in", ids).toArray(), orderBy);
    }
}
