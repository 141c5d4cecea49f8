/*
 * Static helpers that move values between DynamicObjects, plain beans and maps. Copying walks the
 * source entity's property names and recurses into entry collections. Map conversion turns
 * referenced objects into their primary keys and recurses into entries through
 * dynamicObjects2ListMap, so the two map methods call each other.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/** Reads, copies and converts dynamic objects. */
public class DynamicObjectUtil {

    /**
     * Takes a reference object's primary key or the value itself, parses its text as a decimal and
     * truncates it: "12.7" gives 12, null or blank text gives 0, and non-numeric text throws
     * NumberFormatException.
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || StringUtils.isBlank(value.toString()) ? 0 : new BigDecimal(value.toString()).longValue();
    }

    /**
     * Copies source properties onto target by name. With keepPk false, the target's id is left
     * alone. With skipNull false, null values overwrite. With copyEntry true, each target entry
     * collection is cleared and rebuilt row by row using the same flags; with copyEntry false,
     * entries are left untouched.
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target, boolean keepPk, boolean copyEntry, boolean skipNull) {
        for (String name : new ArrayList<>(source.getDataEntityType().getPropertyNames())) {
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (copyEntry) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copyDynamicObject(row, rows.addNew(), keepPk, true, skipNull);
                    }
                }
            } else if ((keepPk || !"id".equals(name)) && (value != null || !skipNull)) {
                target.set(name, value);
            }
        }
    }

    public static void bean2DynamicObject(Object bean, DynamicObject obj) {
        try {
            for (Field field : bean.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // Each non-static field is written under its lower-cased name, so a field
                    // named taxRate sets the property taxrate.
                    obj.set(field.getName().toLowerCase(), field.get(bean));
                }
            }
        } catch (IllegalAccessException e) {
            // Wraps the checked reflection error as an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj, boolean withEntry) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : obj.getDataEntityType().getPropertyNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObject) {
                // A reference becomes its primary key. Null values are left out, so the map may
                // lack keys the entity has, and entry lists appear only when withEntry is true.
                map.put(name, ((DynamicObject) value).getPkValue());
            } else if (value instanceof DynamicObjectCollection) {
                if (withEntry) {
                    map.put(name, dynamicObjects2ListMap((DynamicObjectCollection) value, true));
                }
            } else if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObjectCollection objs, boolean withEntry) {
        List<Map<String, Object>> list = new ArrayList<>(objs.size());
        for (DynamicObject obj : objs) {
            list.add(dynamicObjectToMap(obj, withEntry));
        }
        return list;
    }
}
