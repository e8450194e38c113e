package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the engine that hosts the plug-in; not shipped in the jar.
 * The host sets currentActivity to the game's activity; each message meant for a GameObject is
 * logged as one line under the tag "UnityPlayer".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
