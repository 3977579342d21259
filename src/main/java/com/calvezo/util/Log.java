/*
 * Each method passes its message through String.valueOf, so a null message is logged as the text
 * "null". The tag and any Throwable go to android.util.Log unchanged.
 */
package com.calvezo.util;

/**
 * Logging front for the whole tree: forwards to android.util.Log, with a default tag for the
 * one-argument form.
 */
public final class Log {

    /**
     * Used only by the forms that take no tag: d(msg) and wtf(tr).
     */
    private static final String DEFAULT_TAG = "CalveZoTV";

    private Log() {
    }

    /**
     * Gives the simple class name. Classes that use getName() instead log under their full
     * package-qualified name, so tags differ between callers.
     */
    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String msg) {
        android.util.Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, String.valueOf(msg), tr);
    }

    /**
     * Reports the throwable alone under the default tag, with no message.
     */
    public static void wtf(Throwable tr) {
        android.util.Log.wtf(DEFAULT_TAG, tr);
    }

    public static void wtf(String tag, Throwable tr) {
        android.util.Log.wtf(tag, tr);
    }
}
