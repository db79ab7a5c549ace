/*
 * Implemented by plug-ins that take the activity's onCreate and its saved state from
 * ActivityPluginHook.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

/**
 * A plug-in that the hook hands the activity's onCreate.
 */
public interface CallbackOnCreate {
    void onCreate(Bundle savedInstanceState);
}
