package com.example.magictools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;
import state.AppState;
import ui.UploadWorker;

/** Each test is a new start of the app, with the stand-in server on loopback. */
public abstract class AppTestBase {
	protected StandInServer server;
	protected Application app;
	protected File feed;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a new process: FileProvider keeps its roots per process, the folders follow this one's storage
		java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		AppState.PATH_DEFAULT = AppState.publicFolder(Environment.DIRECTORY_DOWNLOADS);
		AppState.imageSaveDir = AppState.publicFolder(Environment.DIRECTORY_PICTURES) + "/";
		AppState.tasks.clear();
		UploadWorker.POLL_INTERVAL_MS = 200;
		feed = new File(app.getCacheDir(), "feed");
		feed.mkdirs();
		for (int i = 0; i < 6; i++) {
			writeImage(new File(feed, "quote" + i + ".png"), Color.rgb(40 * i, 120, 200));
		}
		server = new StandInServer(0, feed, "1.0", new File(feed, "update.apk"));
		AppState.BASE_URL = server.baseUrl();
	}

	@After
	public void stopServer() {
		server.stop();
		AppState.TASK_TIME_LIMIT_MS = 3 * 60 * 1000L;
	}

	/** Starts the main screen as the launcher does after the welcome screen. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static void writeImage(File file, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected Uri shared(File file) {
		return FileProvider.getUriForFile(app, "com.mydomain.provider", file);
	}
}
