// Plain stand-in of the platform's LogFactory: hands out a Log.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log();
    }
}
