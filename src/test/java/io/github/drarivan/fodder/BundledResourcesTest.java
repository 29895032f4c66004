package io.github.drarivan.fodder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundledResourcesTest {
    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File assets() throws IOException {
        File assets = folder.newFolder("assets");
        write(new File(assets, "game/main.pak"), "pak");
        write(new File(assets, "game/properties/puffshroom.xml"), "<puff/>");
        return assets;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void install(File assets, String manifest, File destination) throws IOException {
        write(new File(assets, "game/manifest.txt"), manifest);
        BundledResources.install(path -> new FileInputStream(new File(assets, path)), destination);
    }

    @Test
    public void installsSkipsWhenCurrentAndReinstallsOnNewHash() throws IOException {
        File assets = assets();
        File destination = BundledResources.directory(folder.getRoot());
        String files = "\nmain.pak\nproperties/puffshroom.xml\n";
        install(assets, HASH + files, destination);
        assertEquals("pak", read(new File(destination, "main.pak")));
        assertEquals(HASH + "\n", read(new File(destination, ".complete")));

        write(new File(destination, "main.pak"), "changed");
        install(assets, HASH + files, destination);
        assertEquals("changed", read(new File(destination, "main.pak")));

        install(assets, HASH.replace('0', 'f') + files, destination);
        assertEquals("pak", read(new File(destination, "main.pak")));
    }

    @Test
    public void badManifestsThrowAndLeaveNoInstall() throws IOException {
        File assets = assets();
        File destination = BundledResources.directory(folder.getRoot());
        for (String manifest : new String[] {
                "not-a-hash\nmain.pak\nproperties/puffshroom.xml\n",
                HASH + "\nproperties/puffshroom.xml\n",
                HASH + "\nmain.pak\n",
                HASH + "\nmain.pak\nproperties/puffshroom.xml\n../x\n"}) {
            assertThrows(manifest, IOException.class, () -> install(assets, manifest, destination));
            assertFalse(manifest, destination.exists());
        }
    }
}
