package io.github.drarivan.fodder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResourceImportActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResourceImportActivity activity;
    private OriginalResourceMenu menu;
    private File resources;

    @Before
    public void open() {
        ProviderInfo info = new ProviderInfo();
        info.authority = TestDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TestDocumentsProvider.class).create(info);
        activity = Robolectric.buildActivity(ResourceImportActivity.class).setup().get();
        menu = (OriginalResourceMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        resources = activity.getExternalFilesDir(null);
    }

    private File zip(String... entries) throws IOException {
        File zip = folder.newFile();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                output.putNextEntry(new ZipEntry(entry));
                output.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Uri tree(File dir) {
        return DocumentsContract.buildTreeDocumentUri(TestDocumentsProvider.AUTHORITY, dir.getAbsolutePath());
    }

    /** Clicks a picker button, answers the picker with the uri and waits for the task. */
    private String pick(View button, Uri uri) throws InterruptedException {
        button.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return await();
    }

    private String await() throws InterruptedException {
        String working = activity.getString(R.string.status_working);
        for (int i = 0; i < 500 && menu.status.getText().toString().equals(working); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return menu.status.getText().toString();
    }

    private void click(int text) {
        for (int i = 0; i < menu.getChildCount(); ++i) {
            TextView view = (TextView) menu.getChildAt(i);
            if (view instanceof Button && view.getText().toString().equals(activity.getString(text))) view.performClick();
        }
    }

    private String status(int message, int readiness) {
        return activity.getString(message) + "\n" + activity.getString(readiness);
    }

    @Test
    public void opensMissingAndNavigatesPagesWithBack() {
        assertEquals(activity.getString(R.string.status_missing), menu.status.getText().toString());
        assertFalse(menu.launch.isEnabled());
        click(R.string.menu_saves);
        assertEquals(View.VISIBLE, menu.exportSave.getVisibility());
        click(R.string.menu_back);
        assertEquals(0, menu.page());
        click(R.string.menu_resources);
        assertEquals(1, menu.page());
        activity.onBackPressed();
        assertEquals(0, menu.page());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resourceZipImportEnablesLaunch() throws Exception {
        File zip = zip("main.pak", "properties/", "properties/puffshroom.xml");
        assertEquals(status(R.string.import_success, R.string.status_ready), pick(menu.resourceZip, Uri.fromFile(zip)));
        assertTrue(new File(resources, "properties/puffshroom.xml").isFile());
        assertTrue(menu.launch.isEnabled());
        menu.launch.performClick();
        assertEquals(PvZFodderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zipEntryLeavingTheFolderFails() throws Exception {
        String status = pick(menu.resourceZip, Uri.fromFile(zip("../x")));
        assertTrue(status, status.startsWith(activity.getString(R.string.import_failed, "")));
        assertFalse(new File(resources.getParentFile(), "x").exists());
        assertFalse(menu.launch.isEnabled());
    }

    @Test
    public void resourceFolderImportCopiesTheTree() throws Exception {
        File source = folder.newFolder("picked");
        write(new File(source, "main.pak"));
        write(new File(source, "properties/puffshroom.xml"));
        assertEquals(status(R.string.import_success, R.string.status_ready), pick(menu.resourceFolder, tree(source)));
        assertEquals("puffshroom.xml", new String(Files.readAllBytes(
                new File(resources, "properties/puffshroom.xml").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesExportAndImportBack() throws Exception {
        menu.exportSave.performClick();
        assertEquals(status(R.string.no_save_data, R.string.status_missing), await());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File saves = new File(resources, "userdata");
        write(new File(saves, "user1.dat"));
        write(new File(saves, "game/level.dat"));
        menu.exportSave.performClick();
        assertEquals(status(R.string.export_success, R.string.status_missing), await());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        File exported = folder.newFile();
        try (InputStream input = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Files.copy(input, exported.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(exported)) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        names.sort(null);
        assertEquals(List.of("game/level.dat", "user1.dat"), names);

        File other = folder.newFolder("other-saves");
        write(new File(other, "user2.dat"));
        assertEquals(status(R.string.import_success, R.string.status_missing), pick(menu.saveFolder, tree(other)));
        assertTrue(new File(saves, "user2.dat").isFile());

        assertTrue(new File(saves, "game/level.dat").delete());
        assertEquals(status(R.string.import_success, R.string.status_missing), pick(menu.saveZip, Uri.fromFile(exported)));
        assertEquals("level.dat", new String(Files.readAllBytes(new File(saves, "game/level.dat").toPath()),
                StandardCharsets.UTF_8));
    }
}
