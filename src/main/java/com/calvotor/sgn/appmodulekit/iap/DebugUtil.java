/*
 * Thin wrappers that pass the purchase module's debug and warning messages, optionally with an
 * exception, straight to android.util.Log under the caller's tag.
 */
package com.calvotor.sgn.appmodulekit.iap;

/**
 * Debug output of the in-app purchase module.
 */
public class DebugUtil {
    public static class Log {
        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }
    }
}
