// Plain stand-in of the platform's DynamicObjectType: an entity name and the property names set on its objects.
package kd.bos.dataentity.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class DynamicObjectType {
    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPropertyNames() {
        return propertyNames;
    }
}
