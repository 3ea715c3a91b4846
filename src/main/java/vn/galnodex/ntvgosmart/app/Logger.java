package vn.galnodex.ntvgosmart.app;

/**
 * Logging entry point kept so call sites need no change.
 */
public class Logger {

    // Logging is disabled
    public static void log(String tag, String msg) {
    }
}
