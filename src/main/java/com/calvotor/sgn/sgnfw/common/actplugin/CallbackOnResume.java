/*
 * Implemented by plug-ins that take the activity's onResume from ActivityPluginHook.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A plug-in that the hook hands the activity's onResume.
 */
public interface CallbackOnResume {
    void onResume();
}
