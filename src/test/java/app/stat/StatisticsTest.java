package app.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import app.work.TaskWorker;
import app.work.WorkRunnable;
import com.android.id.impl.IdProviderImpl;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import pdf.tags.LibraryFragmentsTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	private Application app;

	public static class FeedActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ListView list = new ListView(this);
			list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {"first", "second"}));
			setContentView(list);
		}
	}

	@Before
	public void startSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// each test is a new process with a new application: the SDK starts again
		StatCore.getInstance().initialized = false;
		ModuleRegistry.registered = false;
		CallbackManager.INSTANCE.registered = false;
		CrashReporter.INSTANCE.started = false;
		StatCore.getInstance().cleanupTask = null;
		StatCore.getInstance().attachContext(app);
		StatCore.getInstance().initialize(app);
		drain();
	}

	private static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		StatCore.getInstance().handler.post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// the SDK's threads wait on the test clock
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	private JSONObject stored() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), EventStore.FILE).toPath()), StandardCharsets.UTF_8));
	}

	private static boolean contains(JSONArray items, String key, Object value) {
		for (int i = 0; i < items.length(); i++) {
			if (value.equals(items.optJSONObject(i).opt(key))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void namedAndActivityPagesAreStored() throws Exception {
		ActivityTracker.pageStart(app, "HomeFragment");
		drain();
		ActivityTracker.pageEnd(app, "HomeFragment");
		drain();
		JSONArray pages = stored().getJSONObject("open").getJSONArray("pages");
		assertTrue(contains(pages, "page", "HomeFragment"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityTracker.onActivityResume(activity);
		drain();
		ActivityTracker.onActivityPause(activity);
		drain();
		pages = stored().getJSONObject("open").getJSONArray("pages");
		boolean explicit = false;
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			explicit |= Activity.class.getName().equals(page.getString("page")) && !page.getBoolean("flag");
		}
		assertTrue(explicit);
		assertTrue(ActivityTracker.isInitialized(app));
	}

	@Test
	public void idleSessionEndsAfterTimeout() throws Exception {
		StatCore core = StatCore.getInstance();
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		drain();
		long sessionId = core.pageTracker.session.sessionId;
		assertTrue(sessionId > 0);
		core.pageTracker.sessionTimeout = 100;
		try {
			controller.pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			waitFor(() -> contains(EventStore.INSTANCE.sessions, "id", sessionId));
			drain();
			assertTrue(contains(stored().getJSONArray("sessions"), "id", sessionId));
		} finally {
			core.pageTracker.sessionTimeout = 30000;
		}
	}

	@Test
	public void customEventIsStored() throws Exception {
		StatCore.getInstance().recordEvent(app, "share", 0, null, null, null, null, "photo", null, false);
		drain();
		assertTrue(contains(stored().getJSONArray("events"), "i", "share"));
	}

	@Test
	public void crashIsStoredAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertSame(CrashHandler.INSTANCE, handler);
		Thread.UncaughtExceptionHandler previous = CrashHandler.INSTANCE.defaultHandler;
		Throwable[] handedOn = new Throwable[1];
		CrashHandler.INSTANCE.defaultHandler = (t, e) -> handedOn[0] = e;
		try {
			IllegalStateException crash = new IllegalStateException("boom");
			handler.uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);
			JSONArray crashes = stored().getJSONArray("crashes");
			assertTrue(crashes.getJSONObject(crashes.length() - 1).getString("stack").contains("boom"));
		} finally {
			CrashHandler.INSTANCE.defaultHandler = previous;
		}
	}

	@Test
	public void senderDeliversAndKeepsWhatFailed() throws Exception {
		StandInServer server = new StandInServer(0, app.getCacheDir(), "1.0", new File("none"));
		try {
			StatCore.getInstance().recordEvent(app, "kept", 0, null, null, null, null, "", null, false);
			drain();
			StatSender.receiverUrl = "http://127.0.0.1:1/statistics";
			assertFalse(StatSender.send(app));
			assertTrue(contains(stored().getJSONArray("events"), "i", "kept"));

			StatSender.receiverUrl = server.baseUrl() + "/statistics";
			assertTrue(StatSender.send(app));
			assertEquals(1, server.statistics.size());
			JSONObject payload = new JSONObject(new String(LibraryFragmentsTest.decrypt(server.statistics.get(0)), StandardCharsets.UTF_8));
			assertTrue(contains(payload.getJSONArray("events"), "i", "kept"));
			assertEquals("magictools-android", payload.getJSONObject("header").getString("appKey"));
			assertEquals(0, stored().getJSONArray("events").length());
		} finally {
			StatSender.receiverUrl = null;
			server.stop();
		}
	}

	@Test
	public void feedExposureIsSavedOnPause() throws Exception {
		ActivityController<FeedActivity> controller = Robolectric.buildActivity(FeedActivity.class).setup();
		waitFor(() -> !FeedCrawler.INSTANCE.viewRecords.isEmpty());
		controller.pause();
		waitFor(() -> contains(EventStore.INSTANCE.pageEvents, "title", "first"));
		drain();
		assertTrue(contains(stored().getJSONArray("pageEvents"), "title", "second"));
	}

	@Test
	public void threeFingerHoldStoresSnapshot() throws Exception {
		Activity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
		int before = EventStore.INSTANCE.snapshots.length();
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
		for (int i = 0; i < 3; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 50;
		}
		MotionEvent threeFingers = MotionEvent.obtain(down, down + 10,
				MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		activity.getWindow().getCallback().dispatchTouchEvent(threeFingers);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		waitFor(() -> EventStore.INSTANCE.snapshots.length() > before);
		JSONObject snapshot = EventStore.INSTANCE.snapshots.getJSONObject(before);
		assertEquals(FeedActivity.class.getName(), snapshot.getString("page"));
		assertTrue(snapshot.getJSONArray("tree").toString().contains("ListView"));
	}

	/** What a new process starts with: nothing in memory, the store on disk. */
	private static void newProcess() throws Exception {
		EventStore store = EventStore.INSTANCE;
		for (String name : EventStore.ARRAYS) {
			store.setArray(name, new JSONArray());
		}
		store.openSession = null;
		Field loaded = EventStore.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(store, false);
		for (int mode = 0; mode < 3; mode++) {
			KeyAliasMap.INSTANCE.clearType(mode);
		}
		PageViewSession pages = StatCore.getInstance().pageTracker;
		pages.sessionStart = 0;
		pages.session.sessionId = 0;
		pages.lastEndTime = 0;
	}

	@Test
	public void nextStartSendsTheOpenSessionWithItsAliasesAndTheOaid() throws Exception {
		ActivityTracker.pageStart(app, "HomeFragment");
		drain();
		ActivityTracker.pageEnd(app, "HomeFragment");
		StatCore.getInstance().recordEvent(app, "share", 0, null, null, "HomeFragment", "card", "photo", null, false);
		drain();
		long sessionId = stored().getJSONObject("open").getLong("id");
		newProcess();
		EventStore.INSTANCE.load(app);
		assertEquals("c1", KeyAliasMap.INSTANCE.getKey(1, "cover"));

		StandInServer server = new StandInServer(0, app.getCacheDir(), "1.0", new File("none"));
		StatSender.receiverUrl = server.baseUrl() + "/statistics";
		try {
			StatCore core = StatCore.getInstance();
			core.handler.post(new StartupTask(core, app, System.currentTimeMillis(), false));
			drain();
			JSONObject body = new JSONObject(new String(LibraryFragmentsTest.decrypt(server.statistics.get(0)), StandardCharsets.UTF_8));
			assertTrue(contains(body.getJSONArray("sessions"), "id", sessionId));
			JSONObject event = body.getJSONArray("events").getJSONObject(0);
			JSONObject values = body.getJSONObject("aliases").getJSONObject("value");
			assertEquals("HomeFragment", values.getString(event.getString("p")));
			assertEquals("card", values.getString(event.getString("pt")));
			assertEquals(new IdProviderImpl().getOAID(app), body.getJSONObject("header").getString("oaid"));
			assertFalse(body.getJSONObject("header").getString("oaid").isEmpty());
		} finally {
			StatSender.receiverUrl = null;
			server.stop();
		}
	}

	@Test
	public void workRunnableRunsTheTaskTellsTheCallbackAndReleasesTheLock() throws Exception {
		TaskWorker worker = new TaskWorker();
		boolean[] ran = new boolean[1];
		worker.task = () -> ran[0] = true;
		TaskWorker[] told = new TaskWorker[1];
		worker.lock.acquire();
		new WorkRunnable(worker, done -> told[0] = done).run();
		assertTrue(ran[0]);
		assertSame(worker, told[0]);
		assertEquals(1, worker.lock.availablePermits());
	}
}
