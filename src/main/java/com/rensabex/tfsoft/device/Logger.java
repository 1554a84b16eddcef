/*
 * Wraps android.util.Log behind the global debugEnabled switch, and nothing is written unless it
 * is true. While logLevel keeps its initial 'v', logError writes at error level and logInfo at
 * info level; the other branches and the verbose fallback are reached only by other level
 * characters.
 */
package com.rensabex.tfsoft.device;

import android.util.Log;

public class Logger {
    public static Boolean debugEnabled = false;
    private static char logLevel = 'v';

    public static void logError(String tag, String msg) {
        log(tag, msg, 'e');
    }

    public static void logInfo(String tag, String msg) {
        log(tag, msg, 'i');
    }

    private static void log(String tag, String msg, char level) {
        if (debugEnabled) {
            if ('e' == level && ('e' == logLevel || 'v' == logLevel)) Log.e(tag, msg);
            else if ('w' == level && ('w' == logLevel || 'v' == logLevel)) Log.w(tag, msg);
            else if ('d' == level && ('d' == logLevel || 'v' == logLevel)) Log.d(tag, msg);
            else if ('i' == level && ('d' == logLevel || 'v' == logLevel)) Log.i(tag, msg);
            else Log.v(tag, msg);
        }
    }
}
