package com.logging.util;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log. A message with arguments is formatted with
 * String.format.
 */
public class Logger {
    private static final String TAG = "FreeVpn";

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void log(String message, Object... args) {
        // Verbose level, below debug.
        Log.v(TAG, format(message, args));
    }

    /**
     * Without arguments the message is logged as is, so a '%' in it is never read as a format
     * specifier.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
