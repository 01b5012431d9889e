/*
 * Builds log tags and passes messages straight to android.util.Log; makeLogTag(Planning.class),
 * for example, gives "acticall_Planning". The private constructor keeps the class from being
 * instantiated, so it is used only through its static methods.
 */
package com.lanlevio;

import android.util.Log;

/**
 * Logging helper: tags made from class names and thin wrappers around android.util.Log.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "acticall_";

    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
