/*
 * Stand-in for the game's native library "main" (the engine and its renderer, not rebuilt here):
 * takes BowlingControls.nativeInput as a Robolectric shadow and logs each call with its values.
 */
package io.github.drarivan.fodder;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "io.github.drarivan.fodder.BowlingControls", isInAndroidSdk = false)
public class ShadowBowlingControls {
    static final String TAG = "NativeEngine";

    @Implementation
    protected static void nativeInput(int generation, float x, float y, boolean bounce, boolean active) {
        Log.i(TAG, "nativeInput " + generation + " " + x + " " + y + " " + bounce + " " + active);
    }
}
