/*
 * Drives the app's server-backed screens under Robolectric with native graphics. The flows covered
 * are the file list that converts and downloads a PDF, multi-image scanning into a zip, ID-card
 * capture with merge and gallery save, the swiped content feed with its next batch held back, and
 * the info web page. Tests read the base class's server field, whose uploads map records what each
 * screen sent, and set or check static AppState fields the screens share. GalleryProvider is
 * registered under the media authority, so a gallery save lands in a cache file the test can open.
 */
package com.example.magictools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import network.HttpFetchTask;
import standin.StandInServer;
import state.AppState;
import ui.UploadWorker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerScreensTest extends AppTestBase {

	/** The device's gallery: keeps what is saved to it. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static so the test can read it without the provider instance. openFile opens whatever
		 * the latest insert named, so an insert must come before every openFile.
		 */
		static File saved;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Names the file after the inserted DISPLAY_NAME under the cache dir; nothing is
			// created here, only when openFile opens it in a write mode that creates it.
			saved = new File(getContext().getCacheDir(), "gallery-" + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
			// Any id works here because openFile ignores the uri and always opens the saved file.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void listedPdfIsConvertedAndDownloaded() throws Exception {
		// A PDF under the default path is what the list screen shows for file_type pdf, so exactly
		// one row is expected.
		File pdf = new File(AppState.PATH_DEFAULT, "report.pdf");
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes());
		// The assertion below expects the upload under the file name joined to this req_code by an
		// underscore: report.pdf_3.
		Intent start = new Intent(app, ListViewActivity.class).putExtra("req_code", "3").putExtra("file_type", "pdf");
		ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, start).setup().get();
		ListView list = activity.findViewById(R.id.file_list);
		assertEquals(1, list.getAdapter().getCount());

		// Clicking the only row starts the upload and download, and the activity finishes once
		// done. The main looper is then idled so posted work runs before the state checks.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(activity::isFinishing);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The bytes that reached the server must equal the file written above.
		assertEquals("%PDF-1.4 report", new String(server.uploads.get("report.pdf_3").get(0).data));
		assertTrue(AppState.downloadDone);
		assertTrue(AppState.tasks.isEmpty());
	}

	@Test
	public void failedStatusDismissesDialogAndDropsTask() {
		Intent start = new Intent(app, ListViewActivity.class).putExtra("req_code", "1").putExtra("file_type", "pdf");
		ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, start).setup().get();
		// The file name set here is the one the failed result refers to. A failed status with an
		// empty code must close the progress dialog and leave AppState.tasks empty.
		AppState.setFileName("gone_1");
		activity.progressDialog.show();
		Message failed = activity.resultHandler.obtainMessage(0);
		failed.getData().putString("result", "{\"status\":\"failed\",\"code\":\"\"}");
		// handleMessage is called directly rather than sent, so the handling runs synchronously
		// before the assertions.
		activity.resultHandler.handleMessage(failed);
		assertFalse(activity.progressDialog.isShowing());
		assertTrue(AppState.tasks.isEmpty());
	}

	@Test
	public void scannedImagesComeBackAndOpen() throws Exception {
		ScanFilePage page = Robolectric.buildActivity(ScanFilePage.class).setup().get();
		// The front scan button must open a content picker that allows several picks.
		page.findViewById(R.id.btnScanFront).performClick();
		Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		File first = new File(app.getCacheDir(), "page1.png");
		File second = new File(app.getCacheDir(), "page2.png");
		writeImage(first, Color.WHITE);
		writeImage(second, Color.GRAY);
		// Two images come back through ClipData, the path a multi-select picker uses, rather than
		// through the intent's data uri.
		ClipData clip = ClipData.newRawUri("pages", shared(first));
		clip.addItem(new ClipData.Item(shared(second)));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(page).receiveResult(picker, Activity.RESULT_OK, picked);
		// resultPath turns non-empty once the zip is built. By then the progress dialog is closed
		// and the zip holds one entry per picked image, 2 here.
		waitFor(() -> !page.resultPath.isEmpty());
		assertFalse(page.progressDialog.isShowing());
		try (ZipFile result = new ZipFile(page.resultPath)) {
			assertEquals(2, result.size());
		}

		// Preview opens the result with ACTION_VIEW through a FileProvider uri; the authority
		// check shows the file is shared as content, not passed as a path.
		page.findViewById(R.id.btnPreview).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("com.mydomain.provider", opened.getData().getAuthority());
	}

	@Test
	public void emptyPickShowsToastAndWaitLimitShowsTimeout() throws Exception {
		ScanFilePage page = Robolectric.buildActivity(ScanFilePage.class).setup().get();
		// A result intent with neither data nor clip data counts as an empty pick and gives the
		// error toast.
		page.onActivityResult(AppState.SCAN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
		assertEquals("请选择正确的文件！", ShadowToast.getTextOfLatestToast());

		// With the limit set below zero, the single-image pick that follows is expected to end in
		// the timeout dialog, with the progress dialog closed.
		AppState.TASK_TIME_LIMIT_MS = -1;
		File image = new File(app.getCacheDir(), "late.png");
		writeImage(image, Color.BLUE);
		page.onActivityResult(AppState.SCAN_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(shared(image)));
		waitFor(() -> page.timeoutDialog.isShowing());
		assertFalse(page.progressDialog.isShowing());
	}

	/**
	 * Simulates a camera shot. The button must start ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT
	 * uri, and the image is written to the external cache file named by that uri's last segment.
	 * RESULT_OK then comes back with null data, as a camera does when it writes to EXTRA_OUTPUT.
	 */
	private void capture(IdCardActivity activity, int viewId, int color) throws IOException {
		activity.findViewById(viewId).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(activity.getExternalCacheDir(), output.getLastPathSegment()), color);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void idCardSidesAreMergedShownAndSaved() throws Exception {
		// Both permissions are granted and a camera app is registered, so the capture intent has
		// an activity to resolve to.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new ActivityInfo();
		cameraApp.activityInfo.packageName = "com.example.camera";
		cameraApp.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		// Gallery saves go to GalleryProvider under the media authority.
		Robolectric.setupContentProvider(GalleryProvider.class, "media");

		ActivityController<IdCardActivity> controller = Robolectric.buildActivity(IdCardActivity.class).setup();
		capture(controller.get(), R.id.bt_front, Color.RED);
		// turned with one side taken: the photo stays, and permissions are asked by the screen shown
		controller.recreate();
		IdCardActivity activity = controller.get();
		assertTrue(new File(activity.frontPath).isFile());
		// With the gallery permission denied, tapping the back-side button must request
		// READ_MEDIA_IMAGES. It is granted again before the real capture.
		shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		activity.findViewById(R.id.bt_end).performClick();
		assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		capture(activity, R.id.bt_end, Color.BLUE);
		assertFalse(activity.frontPath.isEmpty());
		assertFalse(activity.endPath.isEmpty());

		// Merging uploads under FILE_PREFIX joined to MSG_SIGN by an underscore. statusTimer is
		// then run by hand twice instead of on its schedule, after which the merged image path is
		// set.
		activity.findViewById(R.id.bt_merge).performClick();
		waitFor(() -> server.uploads.containsKey(AppState.FILE_PREFIX + "_" + AppState.MSG_SIGN));
		activity.statusTimer.run();
		activity.statusTimer.run();
		waitFor(() -> !activity.lastImagePath.isEmpty());
		Bitmap card = BitmapFactory.decodeFile(activity.lastImagePath);
		// Two sides stacked vertically, each 30 pixels high, give 60; after the merge, save
		// replaces merge as the visible button.
		assertEquals(30 + 30, card.getHeight());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_save).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.bt_merge).getVisibility());

		// Saving shows the toast and copies the merged file byte for byte into the provider's
		// file, which still decodes 60 pixels high.
		activity.findViewById(R.id.bt_save).performClick();
		assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
		assertEquals(new File(activity.lastImagePath).length(), GalleryProvider.saved.length());
		assertEquals(60, BitmapFactory.decodeFile(GalleryProvider.saved.getPath()).getHeight());
		// getRealPath must map a FileProvider uri for a backup file back to that file's absolute
		// path.
		File spare = activity.createBackupImageFile();
		assertEquals(spare.getAbsolutePath(), activity.getRealPath(FileProvider.getUriForFile(activity, "com.mydomain.provider", spare)));
		// The controller is driven to destroy so the activity runs its full teardown before the
		// next test.
		controller.pause().stop().destroy();
	}

	/** One swipe to the next item (or back, with -1), as a finger moves it frame by frame across most of the screen. */
	private static void swipe(ViewPager2 pager, int direction) {
		assertTrue(pager.beginFakeDrag());
		// 14 steps of width/16 drag seven eighths of the width; for a 1080-pixel pager that is
		// 67.5 pixels a step, 945 in all. The sign is flipped because dragging content toward
		// negative x moves to the next item.
		for (int step = 0; step < 14; step++) {
			pager.fakeDragBy(-direction * pager.getWidth() / 16f);
			// Each step advances the paused main looper by one 16 ms frame, so the pager sees a
			// moving finger with a velocity.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
		pager.endFakeDrag();
		// After release the pager settles over more frames; looping until idle makes the current
		// item final before the caller checks it.
		while (pager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
	}

	@Test
	public void feedLoadsMoreAfterSwipesAndShowsAgainAtNextStart() throws Exception {
		// currentPage is reset so the feed starts from offset 0; the first item expected after
		// loading is quote3.
		AppState.currentPage = 0;
		ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class).setup();
		ContentActivity activity = controller.get();
		waitFor(() -> ContentActivity.imageAdapter.getItemCount() == StandInServer.PAGE_SIZE);
		assertEquals("quote3", ContentActivity.imageAdapter.mImageUrlsInfo.get(0));

		ViewPager2 pager = activity.findViewById(R.id.vp_content);
		// the next batch is held back until the last item has been left and reached again
		ServerSocket held = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String base = AppState.BASE_URL;
		AppState.BASE_URL = "http://127.0.0.1:" + held.getLocalPort();
		// Swipes through every item of the first batch, checking each landing index.
		for (int item = 1; item < StandInServer.PAGE_SIZE; item++) {
			swipe(pager, 1);
			assertEquals(item, pager.getCurrentItem());
		}
		// Going back and forward again must land on the last index, PAGE_SIZE - 1.
		swipe(pager, -1);
		swipe(pager, 1);
		assertEquals(StandInServer.PAGE_SIZE - 1, pager.getCurrentItem());
		// The request must arrive within 5 seconds. After it, a 300 ms accept that times out shows
		// only one request was made, so reaching the last item twice did not load twice.
		held.setSoTimeout(5000);
		try (Socket asked = held.accept()) {
			held.setSoTimeout(300);
			assertThrows(SocketTimeoutException.class, held::accept);
			// The path, the second space-separated token of the request line such as GET /path
			// HTTP/1.1, is replayed against the real base URL. Its body is relayed behind an
			// HTTP/1.0 header, so the client reads exactly Content-Length bytes.
			String path = new BufferedReader(new InputStreamReader(asked.getInputStream())).readLine().split(" ")[1];
			byte[] batch = HttpFetchTask.readAll(new URL(base + path).openStream());
			asked.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + batch.length + "\r\n\r\n").getBytes());
			asked.getOutputStream().write(batch);
		}
		// Closing the socket and restoring BASE_URL sends later requests, and later tests, to the
		// real server again.
		held.close();
		AppState.BASE_URL = base;
		waitFor(() -> ContentActivity.imageAdapter.getItemCount() == 2 * StandInServer.PAGE_SIZE);
		// items 3, 4, 5 and 0 of the six, shown last first
		assertEquals("quote0", ContentActivity.imageAdapter.mImageUrlsInfo.get(StandInServer.PAGE_SIZE));

		// Pausing stores the offset the next start resumes from, 3 here, under historyViewOffset
		// in the is preferences. A fresh activity reads it into currentPage and loads one batch
		// again.
		controller.pause();
		assertEquals(3, activity.getSharedPreferences("is", 0).getInt("historyViewOffset", -1));
		AppState.currentPage = 0;
		Robolectric.buildActivity(ContentActivity.class).setup();
		assertEquals(3, AppState.currentPage);
		waitFor(() -> ContentActivity.imageAdapter.getItemCount() == StandInServer.PAGE_SIZE);
	}

	@Test
	public void infoPageLoadsItsUrlAndUpCloses() {
		String url = "https://www.tools-site.example/help";
		OtherInfoActivity activity = Robolectric.buildActivity(OtherInfoActivity.class,
				new Intent(app, OtherInfoActivity.class).putExtra("url", url)).setup().get();
		// The url extra is what the web view loads, and the home (up) item finishes the screen.
		assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
