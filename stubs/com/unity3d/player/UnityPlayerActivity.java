// Stand-in for the game engine's player activity, which the engine itself provides on a device:
// a plain Activity whose class name PulseExposer recognises as the engine's.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's class, which creates and drives the player.
 */
public class UnityPlayerActivity extends Activity {
}
