/*
 * All four methods have empty bodies, so calls here have no effect.
 */
package app.util2;

public class Logger {
    public static void init() {
    }

    public static void logMessage(String msg) {
    }

    public static void logWarning(String msg) {
    }

    public static void logException(Throwable e) {
    }

}
