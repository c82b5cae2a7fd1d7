package com.example.magictools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.navigation.fragment.NavHostFragment;
import com.example.magictools.ui.home.HomeFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import state.AppState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTestBase {
	private MainActivity main;
	private HomeFragment home;

	@Before
	public void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
		HomeFragment.updateDialog = null;
	}

	private void openHome() {
		main = startMain();
		NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
		home = (HomeFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private File pdf(String name) throws Exception {
		File file = new File(AppState.PATH_DEFAULT, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("%PDF-1.4 " + name).getBytes());
		return file;
	}

	private Intent clip(File... files) {
		ClipData clip = ClipData.newRawUri("files", shared(files[0]));
		for (int i = 1; i < files.length; i++) {
			clip.addItem(new ClipData.Item(shared(files[i])));
		}
		Intent data = new Intent();
		data.setClipData(clip);
		return data;
	}

	/** Taps a card and answers the picker it opens. */
	private void pick(int cardId, Intent result) {
		home.rootView.findViewById(cardId).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
	}

	@Test
	public void pdfIsConvertedThroughThePicker() throws Exception {
		openHome();
		pick(R.id.home_to_docx_card, new Intent().setData(shared(pdf("plan.pdf"))));
		waitFor(() -> AppState.downloadDone);
		assertEquals("plan.pdf", server.uploads.get(AppState.FILE_PREFIX + "_" + AppState.REQ_PDF_4).get(0).name);
		waitFor(() -> !home.progressDialog.isShowing());
	}

	@Test
	public void mergePicksTwoOrThree() throws Exception {
		openHome();
		File a = pdf("a.pdf");
		File b = pdf("b.pdf");
		pick(R.id.home_merge_card, clip(a));
		assertEquals("一次合并pdf文件数不能超过3个！", ShadowToast.getTextOfLatestToast());
		pick(R.id.home_merge_card, clip(a, b, a, b));
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(server.uploads.isEmpty());

		pick(R.id.home_merge_card, clip(a, b));
		waitFor(() -> AppState.downloadDone);
		assertEquals(2, server.uploads.get(AppState.FILE_PREFIX + "_" + AppState.REQ_MERGE).size());
	}

	@Test
	public void mergeListUploadsInCheckedOrder() throws Exception {
		pdf("first.pdf");
		pdf("second.pdf");
		pdf("third.pdf");
		MergePdfActivity merge = Robolectric.buildActivity(MergePdfActivity.class).setup().get();
		ListView list = merge.findViewById(R.id.merge_list);
		for (int position : new int[] {2, 0}) {
			((CheckBox) list.getChildAt(position).findViewById(R.id.file_check)).performClick();
		}
		merge.findViewById(R.id.btn_merge).performClick();
		waitFor(merge::isFinishing);
		java.util.List<standin.StandInServer.Part> parts = server.uploads.get(AppState.FILE_PREFIX + "_" + AppState.REQ_MERGE);
		assertEquals("third.pdf", parts.get(0).name);
		assertEquals("first.pdf", parts.get(1).name);
	}

	@Test
	public void twoPhotosAreUploaded() throws Exception {
		openHome();
		File one = new File(app.getCacheDir(), "one.png");
		File two = new File(app.getCacheDir(), "two.png");
		writeImage(one, Color.CYAN);
		writeImage(two, Color.MAGENTA);
		pick(R.id.home_id_and_bk_card, clip(one, two));
		waitFor(() -> AppState.downloadDone);
		assertEquals(2, server.uploads.get(AppState.FILE_PREFIX + "_" + AppState.REQ_MEDIA_1).size());
	}

	@Test
	public void imageBecomesWordDocumentAndOpens() throws Exception {
		File page = new File(app.getCacheDir(), "page.png");
		writeImage(page, Color.WHITE);
		ShowImgToWordActivity activity = Robolectric.buildActivity(ShowImgToWordActivity.class).setup().get();
		activity.findViewById(R.id.btn_pick_images).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared(page)));
		waitFor(() -> !activity.resultPath.isEmpty());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
	}

	@Test
	public void backgroundColourTravelsAndResultShows() throws Exception {
		Bitmap portrait = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		portrait.eraseColor(Color.YELLOW);
		new Canvas(portrait).drawRect(12, 6, 28, 30, new Paint());
		File photo = new File(app.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			portrait.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ChangeBackground activity = Robolectric.buildActivity(ChangeBackground.class).setup().get();
		activity.colours.check(R.id.rb_blue);
		activity.findViewById(R.id.btn_pick_photo).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shared(photo)));
		waitFor(() -> activity.resultImage.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) activity.resultImage.getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(2, 2));
		assertEquals(Color.BLACK, shown.getPixel(20, 20));
	}

	@Test
	public void updateOfferedOnlyForNewerVersionAndMismatchNotInstalled() throws Exception {
		openHome();
		waitFor(() -> server.uploads.isEmpty());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(HomeFragment.updateDialog);

		server.version = "1.1";
		Files.write(new File(feed, "update.apk").toPath(), new byte[4096]);
		openHome();
		waitFor(() -> HomeFragment.updateDialog != null && HomeFragment.updateDialog.isShowing());
		HomeFragment.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> home.progressText != null && home.progressText.getText().toString().endsWith("100%"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4096, home.downloadedFile.length());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void allowingInstallsOpensTheInstallerForTheDownloadedApk() throws Exception {
		server.version = "1.1";
		Files.write(new File(feed, "update.apk").toPath(), new byte[4096]);
		Signature signature = new Signature(new byte[] {1, 2, 3});
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {signature};
		File apk = new File(AppState.PATH_DEFAULT, "app.apk");
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		openHome();
		waitFor(() -> HomeFragment.updateDialog != null && HomeFragment.updateDialog.isShowing());
		HomeFragment.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent allow = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).receiveResult(allow, Activity.RESULT_OK, null);
		Intent installer = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getName(), installer.getData().getLastPathSegment());
	}
}
