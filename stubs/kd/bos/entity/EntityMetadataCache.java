// Plain stand-in of the platform's EntityMetadataCache: one DynamicObjectType per entity name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static DynamicObjectType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }
}
