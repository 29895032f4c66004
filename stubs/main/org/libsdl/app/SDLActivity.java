/*
 * Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), which no package registry
 * serves. It holds only the members the game activity uses. No native code exists here, so it
 * loads nothing: it logs the libraries it would load, the arguments the native main would get and
 * the key codes it would send.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";
    protected ViewGroup mLayout;
    protected View mTextEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "libraries: " + String.join(" ", getLibraries()));
        Log.i(TAG, "arguments: " + String.join(" ", getArguments()));
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }
}
