// Plain stand-in of the platform's SerializationUtils: an object as JSON, entries as arrays, references nested.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Builds nested maps over the property names recorded on the object's type, then writes them out
 * as JSON.
 */
public class SerializationUtils {

    public static String toJsonString(DynamicObject obj) {
        return JSON.toJSONString(toMap(obj));
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : obj.getDataEntityType().getPropertyNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                v = ((DynamicObjectCollection) v).stream().map(SerializationUtils::toMap).collect(Collectors.toList());
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v);
            }
            map.put(name, v);
        }
        return map;
    }
}
