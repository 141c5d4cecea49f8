// Plain stand-in of the platform's DynamicObject: named property values of one entity object.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * Keeps property values in a map; set also adds each name to the type shared by all objects of
 * that type, where the platform's types take their properties from metadata.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
        type.getPropertyNames().add(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = values.get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /** An unset entry is created empty, typed by the entry's name. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(name));
            set(name, rows);
        }
        return rows;
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
