// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer: not the engine, only what the plug-in
// calls. UnitySendMessage delivers nothing; it logs one line a message under the tag "UnitySendMessage".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("UnitySendMessage", obj + "." + method + " " + msg);
    }
}
