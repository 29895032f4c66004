/*
 * Hosts the SDL game. Before SDL runs, onCreate looks for game files in a bundled directory under
 * internal storage, then in the external files directory; if neither has them, it opens the import
 * screen and finishes. Otherwise it attaches BowlingControls to the SDL layout, keeps the system
 * bars hidden, sends back as a native BACK key press and release, and forwards pause, resume,
 * destroy and touch-cancel events to the controls. bowlingConfigure may be called off the UI
 * thread and posts its work there.
 */
package io.github.drarivan.fodder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class PvZFodderActivity extends SDLActivity {
    private static final String TAG = "PvZFodder";
    private BowlingControls mBowlingControls;
    private OnBackInvokedCallback mBackCallback;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a cancelled gesture, both the overlay controls and the native side drop their touch
        // state before normal dispatch.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (mBowlingControls != null) mBowlingControls.cancel();
            nativeCancelTouch();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        File resourceDir = getExternalFilesDir(null);
        if (resourceDir != null && !resourceDir.exists()) {
            resourceDir.mkdirs();
        }
        Log.i(TAG, "Resource dir: " + (resourceDir != null ? resourceDir.getAbsolutePath() : "null"));

        File bundledOriginalDir = BundledResources.directory(getFilesDir());
        boolean hasOriginal = hasGameResources(bundledOriginalDir);
        // The external directory is checked only when the bundled copy is absent.
        boolean hasResources = hasOriginal || hasGameResources(resourceDir);
        if (!hasResources) {
            // super.onCreate is still required before finishing, because Activity throws if a
            // subclass skips it.
            super.onCreate(savedInstanceState);
            startActivity(new Intent(this, ResourceImportActivity.class));
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        // mLayout belongs to SDLActivity and exists only after super.onCreate, which is why the
        // controls are built here.
        mBowlingControls = new BowlingControls(this, mLayout);
        hideSystemUI();
        setupImeLayoutAdjustment();
        // From API 33 back arrives through this callback; onBackPressed handles older versions.
        if (Build.VERSION.SDK_INT >= 33) {
            mBackCallback = this::dispatchBackToSdl;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackCallback);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars revealed by a swipe or dialog are hidden again whenever focus returns.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public void onBackPressed() {
        dispatchBackToSdl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBowlingControls != null) mBowlingControls.resume();
    }

    @Override
    protected void onPause() {
        if (mBowlingControls != null) mBowlingControls.suspend();
        super.onPause();
    }

    public void bowlingConfigure(int generation, int flags, String[] text) {
        // The null check covers the redirect path in onCreate, where the controls are never built.
        runOnUiThread(() -> {
            if (mBowlingControls != null) mBowlingControls.configure(generation, flags, text);
        });
    }

    @Override
    protected void onDestroy() {
        if (mBowlingControls != null) {
            mBowlingControls.destroy();
        }
        if (mBackCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackCallback);
            mBackCallback = null;
        }
        super.onDestroy();
    }

    private void dispatchBackToSdl() {
        // Down and up are sent together so the native side sees one complete key press.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
    }

    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= 30) {
            final Window window = getWindow();
            window.setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Bars swiped into view show briefly and then hide again.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setupImeLayoutAdjustment() {
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            // Shift the SDL layout up just enough to keep the text editor above the keyboard.
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, insets) -> {
                // Example: a 1080 px view with a 400 px keyboard leaves 680 px visible; an editor
                // at top margin 600 and height 120 ends at 720, so the layout moves up by 40.
                // Editors without RelativeLayout params leave the offset at 0.
                int keyboardOffset = 0;
                if (insets.isVisible(WindowInsets.Type.ime()) && mTextEdit != null) {
                    int keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    if (mTextEdit.getLayoutParams() instanceof RelativeLayout.LayoutParams params) {
                        int editorBottom = params.topMargin + params.height;
                        int visibleHeight = view.getHeight() - keyboardHeight;
                        keyboardOffset = Math.max(0, editorBottom - visibleHeight);
                    }
                }
                // Returns to 0 when the keyboard hides, and the controls relayout for the shifted
                // view.
                mLayout.setTranslationY(-keyboardOffset);
                if (mBowlingControls != null) mBowlingControls.refreshLayout();
                return view.onApplyWindowInsets(insets);
            });
        } else {
            // Before API 30 the window pans to the focused view instead.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    protected String[] getArguments() {
        File bundledOriginalDir = BundledResources.directory(getFilesDir());
        // Only the bundled directory is passed as --resdir; external-directory resources use SDL's
        // default arguments.
        if (hasGameResources(bundledOriginalDir)) {
            return new String[]{"--resdir", bundledOriginalDir.getAbsolutePath()};
        }
        return super.getArguments();
    }

    @Override
    protected String[] getLibraries() {
        // Loaded in order, SDL2 before the main library that depends on it.
        return new String[]{"SDL2", "main"};
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Sensor landscape requests follow the user's rotation lock instead.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * A directory counts as game resources only with a main.pak file and a properties
     * subdirectory.
     */
    static boolean hasGameResources(File dir) {
        if (dir == null || !dir.isDirectory()) return false;
        File pak = new File(dir, "main.pak");
        File props = new File(dir, "properties");
        return pak.exists() && props.isDirectory();
    }

    private static native void nativeCancelTouch();
}
