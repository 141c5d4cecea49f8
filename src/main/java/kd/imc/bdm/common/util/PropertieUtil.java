/*
 * Joins every property name from the named entity's metadata with commas, for use as a
 * select-field list.
 */
package kd.imc.bdm.common.util;

import kd.bos.entity.EntityMetadataCache;

/** Property names of entities. */
public class PropertieUtil {

    public static String getAllPropertiesSplitByComma(String entity) {
        return String.join(",", EntityMetadataCache.getDataEntityType(entity).getPropertyNames());
    }
}
