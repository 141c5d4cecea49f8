// Plain stand-in of the platform's data store: objects per entity name and pk, kept and handed out as deep copies.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static Map<String, Map<String, DynamicObject>> data = new HashMap<>();
    private static long lastId;

    /** A fresh id, greater than every numeric id stored so far. */
    public static long newId() {
        return ++lastId;
    }

    public static void put(DynamicObject obj) {
        String pk = String.valueOf(obj.getPkValue());
        if (pk.matches("\\d+")) {
            lastId = Math.max(lastId, Long.parseLong(pk));
        }
        data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(pk, copy(obj));
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject obj = data.getOrDefault(entity, Collections.emptyMap()).get(String.valueOf(pk));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the objects that pass all filters (null: all), sorted by orderBy `field [asc|desc]` when given. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : data.getOrDefault(entity, Collections.emptyMap()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj))) {
                found.add(copy(obj));
            }
        }
        if (StringUtils.isNotBlank(orderBy)) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparing(o -> o.get(order[0]), DataStore::compare);
            found.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        return found;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Deep copy: entries row by row and referenced objects too. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (String name : src.getDataEntityType().getPropertyNames()) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            }
            if (v != null) {
                dst.set(name, v);
            }
        }
        return dst;
    }

    /** The whole store as it is now; stored objects are never changed in place, so the maps suffice. */
    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, objs) -> copy.put(entity, new LinkedHashMap<>(objs)));
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        data = snapshot;
    }
}
