/*
 * Launches whatever activity the manifest marks as launcher, as the system would, and lets the
 * main looper run its posted work. It then writes a PNG of the window, plus one of the privacy
 * dialog when that dialog is showing. save draws a view into an ARGB bitmap of the view's current
 * size, so it needs a laid-out view: a zero width or height makes createBitmap throw.
 */
package com.example.magictools;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): with the stand-in server on a free loopback port, launches the
 * manifest's launcher activity as a user does and saves what shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Null here means the package has no launcher activity, and the assertion reports that
		// directly.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		// The class is loaded by name from the launch intent, so the test follows the manifest
		// instead of naming an activity.
		Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		save(launcher.getWindow().getDecorView(), "launcher.png");
		// privacyDialog is static and may be null or hidden when no dialog is up.
		if (WelcomeActivity.privacyDialog != null && WelcomeActivity.privacyDialog.isShowing()) {
			save(WelcomeActivity.privacyDialog.getWindow().getDecorView(), "privacy.png");
		}
	}

	static void save(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File folder = new File("target/screens");
		folder.mkdirs();
		// A relative path, resolved against the test run's working directory.
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + new File(folder, name).getAbsolutePath());
	}
}
