// Plain stand-in of the platform's PageCache: string values kept for one open form.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> values) {
        this.values.putAll(values);
    }

    public String get(String key) {
        return values.get(key);
    }
}
