package io.github.drarivan.fodder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensGameWhichOpensDataManagerWithoutResources() throws Exception {
        GameLaunchActivity launcher = Robolectric.buildActivity(GameLaunchActivity.class).setup().get();
        Intent game = null;
        for (int i = 0; i < 500 && game == null; ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            game = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(PvZFodderActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        PvZFodderActivity activity = Robolectric.buildActivity(PvZFodderActivity.class, game).setup().get();
        assertEquals(ResourceImportActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageDataShortcutResolvesToDataManager() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        XmlResourceParser parser = context.getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(parser.getName())) parser.next();
        String ns = "http://schemas.android.com/apk/res/android";
        Intent intent = new Intent(parser.getAttributeValue(ns, "action")).setComponent(new ComponentName(
                context.getString(parser.getAttributeResourceValue(ns, "targetPackage", 0)),
                parser.getAttributeValue(ns, "targetClass")));
        assertEquals(ResourceImportActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }
}
