package com.example.magictools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.example.magictools.ui.notifications.NotificationsFragment;
import com.example.magictools.ui.picture.PictureFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import state.AppState;
import ui.UploadWorker;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCollageTest extends AppTestBase {
	private MainActivity main;

	@Before
	public void openApp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
		PictureFragment.pathsBySlot.clear();
		main = startMain();
	}

	private Fragment tab(int itemId) {
		((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(itemId);
		shadowOf(Looper.getMainLooper()).idle();
		NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
		return host.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	private Intent picked(File... files) {
		ClipData clip = ClipData.newRawUri("photos", shared(files[0]));
		for (int i = 1; i < files.length; i++) {
			clip.addItem(new ClipData.Item(shared(files[i])));
		}
		Intent data = new Intent();
		data.setClipData(clip);
		return data;
	}

	/** Runs a style job from a select button; returns the row that holds the button. */
	private ViewGroup styleJob(PictureFragment fragment, int selectId, int color) throws Exception {
		File photo = new File(app.getCacheDir(), "photo" + selectId + ".png");
		writeImage(photo, color);
		View select = fragment.rootView.findViewById(selectId);
		select.performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked(photo));
		waitFor(() -> PictureFragment.pathsBySlot.containsKey(PictureFragment.pendingSlot));
		return (ViewGroup) select.getParent().getParent();
	}

	/** Jobs back to back, each picked right after the last result: each row shows its own photo, downloaded once. */
	@Test
	public void styleResultsShowInTheirOwnRows() throws Exception {
		UploadWorker.POLL_INTERVAL_MS = 20; // quicker than the looper here takes replies, so a poller that outlives its job shows
		PictureFragment fragment = (PictureFragment) tab(R.id.navigation_image_process);
		int[][] jobs = {{R.id.btn_select_1, AppState.SLOT_1, Color.GREEN}, {R.id.btn_select_6, AppState.SLOT_4, Color.BLUE},
				{R.id.btn_select_7, AppState.SLOT_7, Color.RED}};
		for (int[] job : jobs) {
			ViewGroup row = styleJob(fragment, job[0], job[2]);
			assertEquals(job[1], PictureFragment.pendingSlot);
			assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
		}
		for (int[] job : jobs) {
			ViewGroup row = (ViewGroup) fragment.rootView.findViewById(job[0]).getParent().getParent();
			Bitmap result = ((BitmapDrawable) ((ImageView) row.getChildAt(1)).getDrawable()).getBitmap();
			assertEquals(job[2], result.getPixel(5, 5));
		}
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UploadWorker));
		assertEquals(3, server.uploads.size());
		assertEquals(Arrays.asList(1, 1, 1), new ArrayList<>(server.downloads.values()));
	}

	@Test
	public void shareWithoutResultShowsToast() {
		PictureFragment fragment = (PictureFragment) tab(R.id.navigation_image_process);
		fragment.rootView.findViewById(R.id.btn_share_7).performClick();
		assertEquals("请先准备好照片~~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void collageOfThreePhotosIsSavedAtItsSize() throws Exception {
		NotificationsFragment fragment = (NotificationsFragment) tab(R.id.navigation_file_list);
		fragment.saveButton.performClick();
		assertEquals("请先添加照片", ShadowToast.getTextOfLatestToast());

		File[] photos = new File[3];
		for (int i = 0; i < 3; i++) {
			photos[i] = new File(app.getCacheDir(), "c" + i + ".png");
			writeImage(photos[i], Color.rgb(80 * i, 30, 90));
		}
		fragment.thumbnailContainer.getChildAt(5).performClick(); // the template first, then the photos
		fragment.pickButton.performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked(photos));
		assertEquals(5, fragment.collageLayout.templateId);
		assertEquals(4, fragment.collageLayout.getChildCount());
		waitFor(() -> ((ImageView) fragment.collageLayout.getChildAt(2)).getDrawable() != null);
		assertNull(((ImageView) fragment.collageLayout.getChildAt(3)).getDrawable());

		// one photo picked next takes the first cell; another template is laid out with it
		File single = new File(app.getCacheDir(), "single.png");
		writeImage(single, Color.YELLOW);
		fragment.pickButton.performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(shared(single)));
		ImageView firstCell = (ImageView) fragment.collageLayout.getChildAt(0);
		// the cell shows no drawable while the new photo loads
		waitFor(() -> firstCell.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) firstCell.getDrawable()).getBitmap().getPixel(1, 1) == Color.YELLOW);
		fragment.thumbnailContainer.getChildAt(2).performClick();
		assertEquals(3, fragment.collageLayout.getChildCount());
		waitFor(() -> ((ImageView) fragment.collageLayout.getChildAt(0)).getDrawable() != null);
		assertNull(((ImageView) fragment.collageLayout.getChildAt(1)).getDrawable());
		shadowOf(Looper.getMainLooper()).idle();

		// a save folder that cannot be made under a file: not marked done
		String saveDir = AppState.imageSaveDir;
		AppState.imageSaveDir = new File(single, "collages").getPath() + File.separator;
		AppState.downloadDone = false;
		fragment.saveButton.performClick();
		assertFalse(AppState.downloadDone);
		AppState.imageSaveDir = saveDir;
		fragment.saveButton.performClick();
		assertTrue(AppState.downloadDone);
		File[] saved = new File(AppState.imageSaveDir).listFiles((dir, name) -> name.startsWith("组图_"));
		assertEquals(1, saved.length);
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(fragment.collageLayout.getWidth(), png.getWidth());
		assertEquals(fragment.collageLayout.getHeight(), png.getHeight());
	}
}
