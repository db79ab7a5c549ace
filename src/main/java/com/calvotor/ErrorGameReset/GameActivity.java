package com.calvotor.ErrorGameReset;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player, whose scripts call the plug-ins.
 */
public class GameActivity extends UnityPlayerActivity {
}
