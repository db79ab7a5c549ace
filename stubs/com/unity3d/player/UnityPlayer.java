// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): the engine is not part of this
// project. It holds the running activity and logs each message sent to a Unity GameObject.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
