/*
 * Stand-in for the game engine's UnityPlayer (the engine is not rebuilt): UnitySendMessage, which
 * hands a message to a method of a scene object's scripts, writes it as one log line, tag Unity.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + " " + message);
    }
}
