/*
 * Base class whose constructor adds every new plug-in to the given hook, so constructing a
 * subclass registers it.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * A plug-in of the game's activity. It joins the hook when it is created; the hook hands it each
 * lifecycle event whose Callback interface it implements.
 */
public abstract class ActivityPlugin {
    protected ActivityPlugin(ActivityPluginHook pluginHook) {
        pluginHook.addPlugin(this);
    }
}
