/*
 * Implemented by plug-ins that take the activity's onStart from ActivityPluginHook.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A plug-in that the hook hands the activity's onStart.
 */
public interface CallbackOnStart {
    void onStart();
}
