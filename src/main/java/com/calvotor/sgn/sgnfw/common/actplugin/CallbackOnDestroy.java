/*
 * Implemented by plug-ins that take the activity's onDestroy from ActivityPluginHook.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A plug-in that the hook hands the activity's onDestroy.
 */
public interface CallbackOnDestroy {
    void onDestroy();
}
