/*
 * Filters log output by priority before passing it to android.util.Log, and each short method maps
 * to one Log priority. The threshold starts at Integer.MAX_VALUE, which is above every Log
 * priority, so nothing is printed until setLogLevel lowers it.
 */
package com.dalvevio.LovePics.utils;

import android.util.Log;

public class Logger {

    private static int logLevel = Integer.MAX_VALUE;

    /**
     * For example, setLogLevel(Log.DEBUG) lets debug, info and error messages through but drops
     * verbose ones.
     */
    public static void setLogLevel(int setlogLevel) {
        Logger.logLevel = setlogLevel;
    }

    private static void printLog(int priority, String tag, String message, Throwable e) {
        if (priority >= logLevel) {
            if (e != null) {
                // The throwable's stack trace is appended on a new line under the same tag.
                Log.println(priority, tag, message + '\n' + Log.getStackTraceString(e));
            } else {
                Log.println(priority, tag, message);
            }
        }
    }


    static void logVerbose(String tag, String message, Throwable e) {
        printLog(Log.VERBOSE, tag, message, e);
    }

    public static void v(String tag, String message) {

        logVerbose(tag, message, null);
    }

    static void logDebug(String tag, String message, Throwable e) {
        printLog(Log.DEBUG, tag, message, e);
    }

    public static void d(String tag, String message) {
        logDebug(tag, message, null);
    }


    static void logInfo(String tag, String message, Throwable e) {
        printLog(Log.INFO, tag, message, e);
    }

    public static void i(String tag, String message) {
        logInfo(tag, message, null);
    }


    public static void e(String tag, String message, Throwable e) {
        printLog(Log.ERROR, tag, message, e);
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }


}
