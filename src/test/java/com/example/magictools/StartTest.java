/*
 * Covers the welcome screen's first-run flow and the main screen's navigation, menu and permission
 * handling. Agreement is kept in preferences, so within one test the first build shows the privacy
 * dialog and later builds skip it. Those later builds open MainActivity after SPLASH_DELAY_MS,
 * unless skip starts it at once or back leaves, and then the pending start must not fire.
 * Main-screen tests begin from startMain and read started intents, menu clicks and toasts through
 * Robolectric shadows.
 */
package com.example.magictools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.example.magictools.ui.home.HomeFragment;
import com.example.magictools.ui.notifications.NotificationsFragment;
import com.example.magictools.ui.picture.PictureFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import permission.PermissionHelper;
import state.AppState;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * Checks that an intent was started and that it targets the given activity class by name.
	 */
	private static void assertStarted(Intent intent, Class<?> activity) {
		assertNotNull(intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void firstRunAgreeIsRememberedAndLaterRunsOpenMain() {
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(WelcomeActivity.privacyDialog.isShowing());
		// Each dialog link starts a page with its own url extra; agree then starts MainActivity
		// and finishes the welcome screen.
		WelcomeActivity.privacyDialog.findViewById(R.id.tv_privacy_link).performClick();
		assertEquals("https://www.app-site.example/private", shadowOf(first).getNextStartedActivity().getStringExtra("url"));
		WelcomeActivity.privacyDialog.findViewById(R.id.tv_user_info_link).performClick();
		assertEquals("https://www.app-site.example/userinfo", shadowOf(first).getNextStartedActivity().getStringExtra("url"));
		WelcomeActivity.privacyDialog.findViewById(R.id.btn_agree).performClick();
		assertStarted(shadowOf(first).getNextStartedActivity(), MainActivity.class);
		assertTrue(first.isFinishing());

		// With agreement stored, the dialog is skipped. autoOpenRunnable is set, but nothing
		// starts until the main looper advances by SPLASH_DELAY_MS.
		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(later.autoOpenRunnable);
		assertNull(shadowOf(later).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS));
		assertStarted(shadowOf(later).getNextStartedActivity(), MainActivity.class);

		WelcomeActivity skipped = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Skip starts MainActivity at once, and the delayed start must not start it a second time.
		skipped.findViewById(R.id.tv_skip).performClick();
		assertStarted(shadowOf(skipped).getNextStartedActivity(), MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS));
		assertNull(shadowOf(skipped).getNextStartedActivity());

		ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Back finishes the screen; after teardown, advancing past the delay must start nothing.
		left.get().getOnBackPressedDispatcher().onBackPressed();
		assertTrue(left.get().isFinishing());
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeActivity.SPLASH_DELAY_MS));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void refusingTheTermsCloses() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Disagree finishes the screen and closes the dialog. isfer, read with default true, must
		// still be true, so refusing does not record acceptance.
		WelcomeActivity.privacyDialog.findViewById(R.id.btn_disagree).performClick();
		assertTrue(welcome.isFinishing());
		assertFalse(WelcomeActivity.privacyDialog.isShowing());
		assertTrue(welcome.getSharedPreferences("welcome", 0).getBoolean("isfer", true));
	}

	@Test
	public void tabsShowTheirScreens() {
		MainActivity main = startMain();
		BottomNavigationView nav = main.findViewById(R.id.nav_view);
		NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
		// Home is the start destination.
		assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HomeFragment);
		// Each row pairs a bottom-nav item with the fragment it must show. The expected title
		// follows the item: export gives title_export, file_list gives title_collage, and
		// image_process gives title_image_process.
		Object[][] tabs = {{R.id.navigation_file_list, NotificationsFragment.class}, {R.id.navigation_image_process, PictureFragment.class},
				{R.id.navigation_export, HomeFragment.class}};
		for (Object[] tab : tabs) {
			nav.setSelectedItemId((Integer) tab[0]);
			// Idling lets the navigation transaction commit before the primary fragment is read.
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
			assertEquals(tab[1], shown.getClass());
			assertEquals(main.getString(((Integer) tab[0]) == R.id.navigation_export ? R.string.title_export
					: ((Integer) tab[0]) == R.id.navigation_file_list ? R.string.title_collage : R.string.title_image_process),
					main.getSupportActionBar().getTitle().toString());
		}
		// The gallery item starts ContentActivity instead of showing a fragment.
		nav.setSelectedItemId(R.id.navigation_gallery);
		shadowOf(Looper.getMainLooper()).idle();
		assertStarted(shadowOf(main).getNextStartedActivity(), ContentActivity.class);
	}

	@Test
	public void menuItemsDoTheirActions() {
		MainActivity main = startMain();
		// pages and urls are parallel: item i must open OtherInfoActivity with urls[i] as its url
		// extra.
		int[] pages = {R.id.help_notice, R.id.main_info, R.id.main_private};
		String[] urls = {"https://www.tools-site.example/help", "https://www.tools-site.example/userinfo", "https://www.tools-site.example/private"};
		for (int i = 0; i < pages.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(pages[i]));
			Intent page = shadowOf(main).getNextStartedActivity();
			assertStarted(page, OtherInfoActivity.class);
			assertEquals(urls[i], page.getStringExtra("url"));
		}
		// The next three items only show toasts, checked by the latest toast's text. Settings then
		// opens this app's details page through a package uri.
		shadowOf(main).clickMenuItem(R.id.main_author);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("feedback@tools-site.example"));
		shadowOf(main).clickMenuItem(R.id.main_aboutus);
		assertEquals("关于我们，当前版本V1.0", ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.main_cp);
		assertEquals("ICP备00000000号-1A", ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.main_set);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.magictools", settings.getDataString());
	}

	@Test
	public void everySecondDenialPromptsForSettingsAndGrantClears() {
		MainActivity main = startMain();
		String[] storage = {Manifest.permission.READ_MEDIA_IMAGES};
		int[] denied = {PackageManager.PERMISSION_DENIED};
		// Results are fed straight in. The first denial shows no dialog; the second shows the
		// settings prompt, and the helper's count for the permission reads 2.
		main.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, storage, denied);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, storage, denied);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(2, AppState.permissionHelper.getDenialCount(storage[0]));
		assertTrue(AppState.permissionHelper.isPermissionDeniedByUser(storage[0]));
		// The positive button opens this app's settings details.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// A grant resets the count to 0 and clears the denied-by-user flag.
		main.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(0, AppState.permissionHelper.getDenialCount(storage[0]));
		assertFalse(AppState.permissionHelper.isPermissionDeniedByUser(storage[0]));
	}
}
