/*
 * Passes framework plug-in debug messages to android.util.Log.d under the given tag.
 */
package com.calvotor.sgn.sgnfw.common;

import android.util.Log;

/**
 * Debug output of the framework's plug-ins.
 */
public class DebugLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
