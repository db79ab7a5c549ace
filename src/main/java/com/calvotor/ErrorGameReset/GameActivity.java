/*
 * Creates the hook before the purchase plug-in, since plug-ins register with the hook as they are
 * built, then forwards four lifecycle calls to it: create, start and resume after the Unity
 * player's own handling, destroy before it.
 */
package com.calvotor.ErrorGameReset;

import android.os.Bundle;

import com.calvotor.sgn.appmodulekit.iap.PurchaseManager;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player, whose scripts call the plug-ins. It creates the
 * plug-ins and hands them its lifecycle.
 */
public class GameActivity extends UnityPlayerActivity {
    private ActivityPluginHook mPluginHook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPluginHook = new ActivityPluginHook(this);
        new PurchaseManager(mPluginHook);
        // Runs after the plug-in is built, so the plug-in is already in the hook's list and
        // receives onCreate.
        mPluginHook.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPluginHook.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPluginHook.onResume();
    }

    @Override
    protected void onDestroy() {
        mPluginHook.onDestroy();
        super.onDestroy();
    }
}
