/*
 * Shows a spinner while a background thread installs the bundled game resources, then starts the
 * game activity and finishes itself. An install failure shows a dialog whose OK button recreates
 * the activity to retry and whose cancel button finishes it.
 */
package io.github.drarivan.fodder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GameLaunchActivity extends Activity {
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		LinearLayout loading = new LinearLayout(this);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		loading.addView(new ProgressBar(this));
		TextView message = new TextView(this);
		message.setText(R.string.preparing_resources);
		loading.addView(message);
		setContentView(loading);

		new Thread(() -> {
			try {
				// Builds without bundled assets skip the install step.
				boolean bundled = true;
				try {
					// Opening the manifest only checks that it exists; when it is missing there is
					// nothing to install.
					getAssets().open("game/manifest.txt").close();
				} catch (FileNotFoundException ignored) {
					bundled = false;
				}
				if (bundled)
					BundledResources.install(getAssets()::open,
						BundledResources.directory(getFilesDir()));
				runOnUiThread(() -> {
					// The thread can outlive the activity, so its result is dropped once the
					// activity is finishing or destroyed.
					if (!isFinishing() && !isDestroyed()) {
						startActivity(new Intent(this, PvZFodderActivity.class));
						finish();
					}
				});
			} catch (IOException failure) {
				runOnUiThread(() -> {
					if (!isFinishing() && !isDestroyed()) {
						// recreate runs onCreate again, which starts a new install attempt.
						new AlertDialog.Builder(this)
							.setMessage(getString(R.string.resource_setup_failed, failure.getMessage()))
							.setPositiveButton(android.R.string.ok, (dialog, which) -> recreate())
							.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
							.setCancelable(false)
							.show();
					}
				});
			}
		}, "prepare-game-resources").start();
	}
}
