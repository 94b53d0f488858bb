// Stand-in for Unity's com.unity3d.player.UnityPlayer. Unity is the host program that loads these
// plug-ins and is not rebuilt here: this holds only the members the plug-ins call, and makes each
// message sent to Unity visible in the log (tag "UnitySendMessage").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs here, whereas real Unity invokes that method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + message);
    }
}
