/*
 * Holds the activity and its plug-ins in registration order. Each on* method walks the list and
 * calls only the plug-ins that implement the matching Callback interface, so a plug-in picks its
 * events by the interfaces it implements.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the activity to its plug-ins: the activity calls the on* methods from its own lifecycle,
 * and each is handed on to the plug-ins that implement the matching Callback interface.
 */
public class ActivityPluginHook {
    private final Activity mActivity;
    /**
     * Nothing removes entries, so a plug-in added twice is called twice per event.
     */
    private final List<ActivityPlugin> mPlugins = new ArrayList<>();

    public ActivityPluginHook(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    void addPlugin(ActivityPlugin plugin) {
        mPlugins.add(plugin);
    }

    /**
     * Plug-ins constructed after this call never receive onCreate; GameActivity builds them before
     * calling it.
     */
    public void onCreate(Bundle savedInstanceState) {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnCreate) ((CallbackOnCreate) plugin).onCreate(savedInstanceState);
        }
    }

    public void onStart() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnStart) ((CallbackOnStart) plugin).onStart();
        }
    }

    public void onResume() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnResume) ((CallbackOnResume) plugin).onResume();
        }
    }

    public void onDestroy() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnDestroy) ((CallbackOnDestroy) plugin).onDestroy();
        }
    }
}
