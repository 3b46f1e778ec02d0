// Stand-in for Unity's UnityPlayer, which a game's Unity build brings: only the field the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
