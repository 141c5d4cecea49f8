// Plain stand-in of the platform's StringUtils: blank checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(CharSequence cs) {
        return cs == null || cs.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
