/*
 * Copies the files listed in an asset manifest into a private directory, skipping the copy when a
 * completion marker already holds the manifest hash and each listed file exists. Files are written
 * into a sibling staging directory with the marker written last, and the stage then replaces the
 * destination by rename, so a marker is only found in a directory whose copy finished. The method
 * is synchronized, so concurrent calls never share the staging directory.
 */
package io.github.drarivan.fodder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class BundledResources {
	interface Source {
		InputStream open(String path) throws IOException;
	}

	static File directory(File files) {
		return new File(files, "bundled-resources");
	}

	static synchronized void install(Source assets, File destination) throws IOException {
		List<String> files = new ArrayList<>();
		String sourceVersion;
		try (BufferedReader manifest = new BufferedReader(new InputStreamReader(
			assets.open("game/manifest.txt"), StandardCharsets.UTF_8))) {
			// The first line must be a 64-character lowercase hex hash; each later line is a
			// relative path, checked before any file is copied.
			sourceVersion = manifest.readLine();
			if (sourceVersion == null || !sourceVersion.matches("[0-9a-f]{64}"))
				throw new IOException("Invalid resource manifest");
			String file;
			while ((file = manifest.readLine()) != null) {
				checkedPath(destination, file);
				files.add(file);
			}
		}
		// An empty manifest, or one without these two files, is rejected.
		if (!files.contains("main.pak") || !files.contains("properties/puffshroom.xml"))
			throw new IOException("Incomplete resource manifest");

		// Skip the copy when the installed marker matches the manifest hash and every file is present.
		File sentinel = new File(destination, ".complete");
		if (sentinel.isFile()) {
			try (BufferedReader completed = new BufferedReader(new InputStreamReader(
				new FileInputStream(sentinel), StandardCharsets.UTF_8))) {
				boolean current = sourceVersion.equals(completed.readLine());
				for (String file : files)
					current &= new File(destination, file).isFile();
				if (current)
					return;
			}
		}

		// Example: a destination of files/bundled-resources is staged in
		// files/bundled-resources.installing.
		File stage = new File(destination.getParentFile(), destination.getName() + ".installing");
		deleteTree(stage);
		if (!stage.mkdirs())
			throw new IOException("Cannot create resource directory");
		try {
			byte[] buffer = new byte[256 * 1024];
			for (String file : files) {
				File output = checkedPath(stage, file);
				File parent = output.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create " + parent);
				try (InputStream input = assets.open("game/" + file);
						FileOutputStream target = new FileOutputStream(output)) {
					int read;
					while ((read = input.read(buffer)) != -1)
						target.write(buffer, 0, read);
				}
			}
			try (FileOutputStream output = new FileOutputStream(new File(stage, ".complete"))) {
				output.write((sourceVersion + "\n").getBytes(StandardCharsets.UTF_8));
			}
			deleteTree(destination);
			if (!stage.renameTo(destination))
				throw new IOException("Cannot activate resources");
		} finally {
			// After a successful rename the stage no longer exists and this does nothing; after a
			// failure it removes the partial copy.
			deleteTree(stage);
		}
	}

	static File checkedPath(File root, String path) throws IOException {
		File candidate = new File(root, path);
		// Rejects empty, backslashed and absolute paths, and any path whose canonical form leaves
		// root, for example through ../ segments.
		if (path.isEmpty() || path.indexOf('\\') >= 0 || path.startsWith("/")
			|| !candidate.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
			throw new IOException("Invalid resource path: " + path);
		return candidate;
	}

	private static void deleteTree(File file) throws IOException {
		if (!file.exists())
			return;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error, so the directory cannot be emptied.
			if (children == null)
				throw new IOException("Cannot list " + file);
			for (File child : children)
				deleteTree(child);
		}
		if (!file.delete())
			throw new IOException("Cannot remove " + file);
	}
}
