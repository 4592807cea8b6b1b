// Stand-in for Unity's UnityPlayerActivity, which a game gets from Unity itself: a plain
// activity so the plug-in compiles and runs here. Left out of the built jar.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, this creates no player view.
 */
public class UnityPlayerActivity extends Activity {
}
