package com.dalvatro.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs the throwable's message and stack trace at error level.
     */
    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e == null ? null : e.getMessage()), e);
    }
}
