// Stand-in for Unity's player (the host engine): a message to a game object is only logged with
// tag "Unity", so a run shows what Unity would get.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity Unity's player runs in; Unity's player activity sets it. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
