// Plain stand-in of the platform's Log: errors go to standard error.
package kd.bos.logging;

public class Log {

    public void error(String msg, Throwable t) {
        System.err.println("ERROR " + msg + ": " + t);
    }
}
