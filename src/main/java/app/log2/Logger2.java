package app.log2;

import android.util.Log;

import app.util.StringUtils;

/**
 * Utility class for logging different messages.  Only errors and warnings are reported,
 * the other log levels do nothing.
 */
public final class Logger2 {

    /* ATTRIBUTES */
    public static String prefix = "v.NTST: ";

    /* LOGGING MESSAGES */
    public static final void error(String tag, String msg) {
        Log.e(tag, prefix + msg);
    }

    public static void setPrefix(String prefix) {
        // Appends ": ", so setPrefix("app") gives "app: ".
        Logger2.prefix = StringUtils.concat(prefix, ": ");
    }

    public static final void warn(String tag, String msg) {
        Log.w(tag, prefix + msg);
    }

    public static final void info(String tag, String msg) {
    }

    public static final void debug(String tag, String msg) {
    }

    public static final void verbose(String tag, String msg) {
    }
}
