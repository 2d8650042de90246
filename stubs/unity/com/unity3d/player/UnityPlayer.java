// Stand-in for the Unity engine's UnityPlayer: not the engine, only the static
// currentActivity that the game's Android code reads. Set by UnityPlayerActivity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
