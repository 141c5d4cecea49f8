// Plain stand-in of the platform's DistributedCache: string values in one in-memory map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributedCache {
    private static final Map<String, String> VALUES = new HashMap<>();

    public static String get(String key) {
        return VALUES.get(key);
    }

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }
}
