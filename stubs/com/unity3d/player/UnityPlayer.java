// Stand-in for the Unity engine's player view, which no registry serves: the game itself is not
// here, so a message to it is logged under the tag "Unity" for tests and the example to read.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /**
     * Unlike Unity's constructor, this one loads and starts no engine.
     */
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
