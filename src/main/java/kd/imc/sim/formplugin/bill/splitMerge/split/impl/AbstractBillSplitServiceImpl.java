/*
 * Copies each entry collection of one bill object into another, skipping the named ones, so the
 * target holds deep copies of the source's rows.
 */
package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/** Base of the bill split services. */
public abstract class AbstractBillSplitServiceImpl {

    public static void copyOtherEntry(DynamicObject source, DynamicObject target, Set<String> skip) {
        for (String name : new ArrayList<>(source.getDataEntityType().getPropertyNames())) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection && !skip.contains(name)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                // Clearing first leaves the target with only the source's rows; without it, the
                // copies would be appended after any rows it already had.
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObjectUtil.copyDynamicObject(row, rows.addNew(), true, true, true);
                }
            }
        }
    }
}
