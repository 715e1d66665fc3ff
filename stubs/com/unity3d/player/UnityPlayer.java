// Stand-in for the Unity engine's message entry: each message is logged so a run can be read.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
