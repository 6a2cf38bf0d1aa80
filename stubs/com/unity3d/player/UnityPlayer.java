// Stand-in for Unity's UnityPlayer: the host that loads this plug-in is not rebuilt here. It holds
// only the member that the plug-in reads, which the host (or a test) sets to the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
