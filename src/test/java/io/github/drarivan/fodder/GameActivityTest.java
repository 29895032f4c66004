package io.github.drarivan.fodder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void gameResources(File dir) throws IOException {
        assertTrue(new File(dir, "properties").mkdirs());
        assertTrue(new File(dir, "main.pak").createNewFile());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static View pad(PvZFodderActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    @Test
    public void gameActivitySendsBackOrientationAndCancelThroughSdl() throws IOException {
        gameResources(context.getExternalFilesDir(null));
        PvZFodderActivity activity = Robolectric.buildActivity(PvZFodderActivity.class).setup().get();
        assertEquals(List.of("libraries: SDL2 main", "arguments: "), logs("SDL"));

        activity.onBackPressed();
        assertEquals(List.of("key down " + KeyEvent.KEYCODE_BACK, "key up " + KeyEvent.KEYCODE_BACK),
                logs("SDL").subList(2, 4));

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertTrue(logs(ShadowBowlingControls.TAG).contains("nativeCancelTouch"));
    }

    @Test
    public void bundledResourcesAreGivenAsResdir() throws IOException {
        File bundled = BundledResources.directory(context.getFilesDir());
        gameResources(bundled);
        Robolectric.buildActivity(PvZFodderActivity.class).setup();
        assertTrue(logs("SDL").contains("arguments: --resdir " + bundled.getAbsolutePath()));
    }

    @Test
    public void bowlingOverlaySendsDirectionJumpAndInactive() throws IOException {
        gameResources(context.getExternalFilesDir(null));
        ActivityController<PvZFodderActivity> controller = Robolectric.buildActivity(PvZFodderActivity.class).setup();
        PvZFodderActivity activity = controller.get();
        activity.bowlingConfigure(7, 1 | 2 | 4, new String[] {"Stick", "Bounce"});
        shadowOf(Looper.getMainLooper()).idle();
        View stick = pad(activity, "Stick");
        View bounce = pad(activity, "Bounce");
        assertEquals(View.VISIBLE, stick.getVisibility());
        assertEquals(View.VISIBLE, bounce.getVisibility());
        assertEquals(112, stick.getWidth());

        ShadowLog.clear();
        touch(stick, MotionEvent.ACTION_DOWN, 56 + 30, 56 + 40);
        touch(stick, MotionEvent.ACTION_MOVE, 56 + 3, 56 + 4);
        touch(bounce, MotionEvent.ACTION_DOWN, 28, 28);
        touch(bounce, MotionEvent.ACTION_UP, 28, 28);
        assertEquals(List.of(
                "nativeInput 7 0.6 0.8 false true",
                "nativeInput 7 0.0 0.0 false true",
                "nativeInput 7 0.0 0.0 true true",
                "nativeInput 7 0.0 0.0 false true"), logs(ShadowBowlingControls.TAG));

        touch(stick, MotionEvent.ACTION_DOWN, 56, 0);
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("nativeInput 7 0.0 -1.0 false true"), logs(ShadowBowlingControls.TAG));

        ShadowLog.clear();
        controller.pause();
        assertEquals(List.of("nativeInput 7 0.0 0.0 false false"), logs(ShadowBowlingControls.TAG));
        assertEquals(View.GONE, stick.getVisibility());
    }

    @Test
    public void padsUseLetterboxBarsWhenTheyFitElseThePlayArea() {
        BowlingControlLayout wide = new BowlingControlLayout(1600, 900, 0, 0, 0, 0, 1f, 800);
        assertEquals(List.of(44, 780, 1472, 836), List.of(wide.stickLeft, wide.stickTop, wide.hopLeft, wide.hopTop));
        BowlingControlLayout narrow = new BowlingControlLayout(800, 600, 0, 0, 0, 0, 1f, 800);
        assertEquals(List.of(102, 380, 736, 536), List.of(narrow.stickLeft, narrow.stickTop, narrow.hopLeft, narrow.hopTop));
        BowlingControlLayout inset = new BowlingControlLayout(800, 600, 120, 0, 40, 30, 1f, 800);
        assertEquals(List.of(128, 380, 696, 506), List.of(inset.stickLeft, inset.stickTop, inset.hopLeft, inset.hopTop));
    }
}
