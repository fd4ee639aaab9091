package com.ixnonia.android.common;

/**
 * Wrapper over android.util.Log that can be switched off globally. Every public method routes
 * through one of the two private log methods.
 */
public class Log {
    /**
     * Defaults to false, so nothing reaches the system log until setEnabled(true) is called.
     */
    static boolean enabled;

    /**
     * Turn Logging on and off
     *
     * @param enable Whether you want the Logging to work (true/false)
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(android.util.Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(android.util.Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(android.util.Log.ERROR, tag, msg, tr);
    }

    /**
     * Send a log message.
     *
     * @param type The priority (Log.i, Log.e, etc.)
     * @param tag  Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     */
    private static void log(int type, String tag, String msg) {
        // While logging is disabled, messages are dropped and never queued.
        if (!enabled) {
            return;
        }
        // A null message is replaced with a fixed placeholder so that the line is still written.
        if (msg == null) {
            msg = "Message is null";
        }
        // Only these five priorities are handled; any other value, such as ASSERT, falls through
        // the switch and nothing is logged.
        switch (type) {
            case android.util.Log.ERROR:
                android.util.Log.e(tag, msg);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, msg);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(tag, msg);
                break;
            case android.util.Log.VERBOSE:
                android.util.Log.v(tag, msg);
                break;
        }
    }

    /**
     * Send a log message and log the exception.
     *
     * @param type The priority (Log.i, Log.e, etc.)
     * @param tag  Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param tr   An exception to log
     */
    private static void log(int type, String tag, String msg, Throwable tr) {
        // Follows the same rules as the three-argument form. The throwable is passed to
        // android.util.Log as given, even when it is null.
        if (!enabled) {
            return;
        }
        if (msg == null) {
            msg = "Message is null";
        }
        switch (type) {
            case android.util.Log.ERROR:
                android.util.Log.e(tag, msg, tr);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(tag, msg, tr);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(tag, msg, tr);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(tag, msg, tr);
                break;
            case android.util.Log.VERBOSE:
                android.util.Log.v(tag, msg, tr);
                break;

        }
    }
}
