// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which only a Unity build has.
// It holds just what UnityBridge reads: the Activity that hosts the game. The host (here the
// example or a test) sets it, as the Unity engine does on a device.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
