/*
 * Passes string puts and gets straight to the platform's distributed cache, adding no key prefix.
 */
package kd.imc.bdm.common.util;

import kd.bos.cache.DistributedCache;

/** Strings in the platform's distributed cache. */
public class CacheHelper {

    public static void put(String key, String value) {
        DistributedCache.put(key, value);
    }

    public static String get(String key) {
        return DistributedCache.get(key);
    }
}
