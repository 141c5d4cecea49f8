// Plain stand-in of the platform's ResManager: returns the given text unchanged.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
