/*
 * Stand-in for the game's native library "main" (the engine and its renderer, not rebuilt here):
 * takes the game activity's nativeCancelTouch as a Robolectric shadow and logs each call.
 */
package io.github.drarivan.fodder;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "io.github.drarivan.fodder.PvZFodderActivity", isInAndroidSdk = false)
public class ShadowPvZFodderActivity extends ShadowActivity {
    @Implementation
    protected static void nativeCancelTouch() {
        Log.i(ShadowBowlingControls.TAG, "nativeCancelTouch");
    }
}
