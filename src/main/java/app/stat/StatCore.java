/*
 * Acts as the singleton front end for page and event tracking. Each public call checks its
 * arguments and calls initialize. It then records caller-side facts, such as the current time or
 * the Activity found on the call stack, and posts the real work to one background handler thread.
 * initialize registers the tracking modules and lifecycle listener once per process, then posts a
 * task that copies config values into shared preferences. Posted tasks update pageTracker and the
 * event store in the order they were posted.
 */
package app.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.baidu.mobstat.NativeCrashHandler;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatCore {
    public static StatCore instance;
    public final Handler handler;
    public final PageViewSession pageTracker;
    public final SessionStore sessionStore;
    public SessionCleanupTask cleanupTask;
    /**
     * volatile because it is set on the handler thread and read in initialize by callers on any
     * thread.
     */
    public volatile boolean initialized = false;
    public Context context;

    /** Keeps the application context and creates the session cleanup task. */
    public final void attachContext(Context ctx) {
        // The cleanup task is created only on the first attach; later calls replace context, but
        // the task keeps the context it was built with.
        context = ctx.getApplicationContext();
        if (cleanupTask == null) {
            cleanupTask = new SessionCleanupTask(this, context);
        }
    }

    public final void initialize(Context appContext) {
        TextUtils.isEmpty(ConsentManager.getInstance().getConsentId(appContext));
        // initialized becomes true only when the posted config task finishes, so calls before that
        // each post another config task. Each posted task rechecks the flag, and since they run
        // one after another, only the first does the work.
        if (initialized) {
            return;
        }
        // The registered flag, read and set under the class lock, makes module registration happen
        // once per process, even when several threads call initialize at once.
        synchronized (ModuleRegistry.class) {
            if (!ModuleRegistry.registered) {
                ModuleRegistry.init();
                CallbackManager manager = CallbackManager.INSTANCE;
                // Clearing first means the list holds exactly these four modules, added in the
                // order activity, session, page, event.
                synchronized (manager.callbacks) {
                    manager.callbacks.clear();
                }
                manager.addCallback(ModuleRegistry.activityModule);
                manager.addCallback(ModuleRegistry.sessionModule);
                manager.addCallback(ModuleRegistry.pageModule);
                manager.addCallback(ModuleRegistry.eventModule);
                // The listener is registered at most once; registered is set even when
                // registration threw, so a failure is not retried.
                if (!manager.registered) {
                    manager.lifecycleListener = new ActivityLifecycleListener(manager);
                    try {
                        Application application = (Application) appContext.getApplicationContext();
                        application.registerActivityLifecycleCallbacks(manager.lifecycleListener);
                    } catch (Exception ignored) {
                    }
                    manager.registered = true;
                }
                ModuleRegistry.registered = true;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    return;
                }
                try {
                    // Crash capture turns on only for the exact value "true". The null check saves
                    // the previous default handler just once, so a later call cannot store
                    // crashHandler as its own default.
                    String exceptionLog = ConfigReader.readValue(appContext, "BaiduMobAd_EXCEPTION_LOG");
                    if (!TextUtils.isEmpty(exceptionLog) && "true".equals(exceptionLog)) {
                        CrashReporter reporter = CrashReporter.INSTANCE;
                        Context applicationContext = appContext.getApplicationContext();
                        reporter.context = applicationContext;
                        if (applicationContext != null && !reporter.started) {
                            reporter.started = true;
                            CrashHandler crashHandler = CrashHandler.INSTANCE;
                            crashHandler.context = applicationContext;
                            if (crashHandler.defaultHandler == null) {
                                crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                            }
                            NativeCrashHandler.a(reporter.context);
                        }
                    }
                } catch (Exception ignored) {
                }
                // sendStrategy defaults to 1, and an unknown strategy string leaves it at 1 and
                // writes nothing. APP_START stores sendLogtype 0 (strategy 1); ONCE_A_DAY stores 1
                // plus a 24-hour interval (strategy 2); SET_TIME_INTERVAL stores 2 (strategy 3).
                int sendStrategy = 1;
                try {
                    String strategy = ConfigReader.readValue(appContext, "BaiduMobAd_SEND_STRATEGY");
                    if (TextUtils.isEmpty(strategy)) {
                        sendStrategy = 1;
                    } else if (strategy.equals("APP_START")) {
                        appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                            .edit().putInt("sendLogtype", 0).commit();
                        sendStrategy = 1;
                    } else if (strategy.equals("ONCE_A_DAY")) {
                        sendStrategy = 2;
                        try {
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putInt("sendLogtype", 1).commit();
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putInt("timeinterval", 24).commit();
                        } catch (Exception ignored) {
                        }
                    } else if (strategy.equals("SET_TIME_INTERVAL")) {
                        sendStrategy = 3;
                        try {
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putInt("sendLogtype", 2).commit();
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    String interval = ConfigReader.readValue(appContext, "BaiduMobAd_TIME_INTERVAL");
                    if (!TextUtils.isEmpty(interval)) {
                        int hours = Integer.parseInt(interval);
                        // The custom interval is stored only when SpinnerOptions maps the strategy
                        // to mode 2 and the value is 1 to 24. For example, "12" is stored, while
                        // "0", "48" or a non-number (caught below) are ignored.
                        if (SpinnerOptions.getMode(sendStrategy) == 2 && hours > 0 && hours <= 24) {
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putInt("timeinterval", hours).commit();
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    String wifi = ConfigReader.readValue(appContext, "BaiduMobAd_ONLY_WIFI");
                    if (!TextUtils.isEmpty(wifi)) {
                        // Only the exact strings "true" and "false" change onlywifi; any other
                        // value keeps the stored setting.
                        if ("true".equals(wifi)) {
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putBoolean("onlywifi", true).commit();
                        } else if ("false".equals(wifi)) {
                            appContext.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                                .edit().putBoolean("onlywifi", false).commit();
                        }
                    }
                } catch (Exception ignored) {
                }
                // Set last, after all config reads. Each read catches its own exceptions, so a
                // failure in one setting cannot skip this line.
                initialized = true;
            }
        });
    }

    public final void onPageEnd(Context context, String pageName, boolean flag) {
        // Null context or empty page name returns before initialize, so such calls start nothing.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        initialize(context);
        // The first Activity found on the call stack is reported as the owner of the page
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Stays empty when no frame on the stack belongs to an Activity subclass.
        String activityName = "";
        for (int i = 0; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            if (!TextUtils.isEmpty(className)) {
                Class cls = null;
                try {
                    // Frames whose class cannot be loaded here are skipped; Throwable is caught
                    // because class loading can also raise errors.
                    cls = Class.forName(className);
                } catch (Throwable ignored) {
                }
                if (cls != null && Activity.class.isAssignableFrom(cls)) {
                    activityName = cls.getName();
                    break;
                }
            }
        }
        // The time is taken on the calling thread, so the recorded end time excludes any wait in
        // the handler queue.
        long now = System.currentTimeMillis();
        handler.post(new PageEndTask(this, pageName, context, activityName, now, flag));
    }

    public final void recordEvent(Context context, String eventId, long duration, final JSONArray dataArray,
            final JSONArray detailArray, String pageName, String pageTag, String label,
            Map attributes, boolean includeDetail) {
        if (context == null) {
            return;
        }
        initialize(context);
        handler.post(new EventRecordTask(this, eventId, context, duration, attributes, dataArray,
            detailArray, pageName, pageTag, label, includeDetail));
    }

    public final void onActivityResume(final Activity activity, final boolean broadcast) {
        if (activity == null) {
            return;
        }
        Context appContext = activity.getApplicationContext();
        if (appContext == null) {
            return;
        }
        initialize(appContext);
        final WeakReference activityRef = new WeakReference(activity);
        // The weak reference lets the Activity be collected if it is destroyed before the posted
        // task runs.
        handler.post(new PageViewEndTask(this, activityRef, broadcast, appContext));
    }

    public final void onPageView(Context context, String pageName) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        initialize(context);
        Class fragmentClass = null;
        try {
            // Both Fragment classes are looked up by name so the check works with either library
            // absent; a missing one stays null and is skipped.
            fragmentClass = Class.forName("android.app.Fragment");
        } catch (ClassNotFoundException ignored) {
        }
        Class supportFragmentClass = null;
        try {
            supportFragmentClass = Class.forName("androidx.fragment.app.Fragment");
        } catch (ClassNotFoundException ignored) {
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // source records where onPageView was called from: 1 for an Activity onResume frame, 2 for
        // a platform or AndroidX Fragment onResume frame, otherwise 3. The first onResume frame
        // whose class is one of these decides.
        int source = 3;
        if (stackTrace != null) {
            for (int i = 0; i < stackTrace.length; i++) {
                String className = stackTrace[i].getClassName();
                if (!TextUtils.isEmpty(className) && "onResume".equals(stackTrace[i].getMethodName())) {
                    Class cls = null;
                    try {
                        cls = Class.forName(className);
                    } catch (Throwable ignored) {
                    }
                    if (cls != null) {
                        if (Activity.class.isAssignableFrom(cls)) {
                            source = 1;
                            break;
                        }
                        if ((fragmentClass != null && fragmentClass.isAssignableFrom(cls))
                                || (supportFragmentClass != null && supportFragmentClass.isAssignableFrom(cls))) {
                            source = 2;
                            break;
                        }
                    }
                }
            }
        }

        final Context ctx = context;
        final int src = source;
        final long now = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The session is refreshed before the page lookup. The session-start page view
                // goes out only while sessionStarted is false, and then the flag blocks repeats.
                pageTracker.refreshSession(ctx, now, false);
                if (!TextUtils.isEmpty(pageName)) {
                    PageViewSession.PageViewState state = pageTracker.getPageState(pageName);
                    // A page name that getPageState does not know (null) is ignored entirely,
                    // including the session-start page view.
                    if (state != null) {
                        if (!pageTracker.sessionStarted) {
                            pageTracker.sendPageView(ctx, pageTracker.sessionStart, now, src, 3);
                            pageTracker.sessionStarted = true;
                        }
                        state.active = true;
                        state.timestamp = now;
                    }
                }
            }
        });
    }

    public final void onPageStateChange(Activity activity, final boolean resumed) {
        if (activity == null) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        if (appContext == null) {
            return;
        }
        initialize(appContext);
        final WeakReference activityRef = new WeakReference(activity);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A collected Activity makes the task do nothing.
                Activity a = (Activity) activityRef.get();
                if (a == null) {
                    return;
                }
                String activityName = a.getClass().getName();
                long now = System.currentTimeMillis();
                if (resumed) {
                    EventStore eventStore = EventStore.INSTANCE;
                    // On resume, the newest stored event gets np set to "name|time" if it is at
                    // most 1500 ms old and has no np yet. For example, an event with t=1000 and a
                    // resume at 2200 gets "a.Main|2200", while a resume at 2600 would change
                    // nothing.
                    if (eventStore.events != null && eventStore.events.length() != 0) {
                        if (!TextUtils.isEmpty(activityName)) {
                            try {
                                // Names longer than 1024 characters are cut to their first 1024.
                                String name = activityName.length() > 1024 ? activityName.substring(0, 1024) : activityName;
                                JSONArray arr = eventStore.events;
                                JSONObject last = (JSONObject) arr.get(arr.length() - 1);
                                if (last != null) {
                                    String note = last.optString("np");
                                    long time = last.optLong("t");
                                    long nowMs = System.currentTimeMillis();
                                    if (nowMs - time <= 1500L && TextUtils.isEmpty(note)) {
                                        last.put("np", name + "|" + nowMs);
                                        arr.put(arr.length() - 1, last);
                                        eventStore.save(appContext);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                pageTracker.refreshSession(appContext, now, false);
                if (!TextUtils.isEmpty(activityName)) {
                    // Resume and pause each update their own state slot; the session-start page
                    // view sent here always uses source 1 and type 1.
                    PageViewSession.PageViewState state = resumed ? pageTracker.resumeState : pageTracker.pauseState;
                    boolean wasDefault = state.active;
                    if (!pageTracker.sessionStarted) {
                        pageTracker.sendPageView(appContext, pageTracker.sessionStart, now, 1, 1);
                        pageTracker.sessionStarted = true;
                    }
                    state.active = true;
                    state.pageName = activityName;
                    state.timestamp = now;
                }
            }
        });
    }

    /**
     * Attributes are parsed from the map's toString text, and if that fails the attribute part is
     * left out. For example, event "buy", label "x", category 1 and duration 0 give " eventId buy,
     * with eventLabel x, with acc 1", because duration appears only when positive.
     */
    public static String describeEvent(StatCore self, String event, String label, int category,
            long duration, Map attributes) {
        JSONObject jobject = null;
        StringBuilder sb = new StringBuilder();
        if (attributes != null && attributes.size() != 0) {
            try {
                jobject = new JSONObject(attributes.toString());
            } catch (Exception ignored) {
            }
        }
        sb.append(" eventId ").append(event).append(", with eventLabel ").append(label)
            .append(", with acc ").append(category);
        if (duration > 0L) {
            sb.append(", with duration ").append(duration);
        }
        if (jobject != null && jobject.length() != 0) {
            sb.append(", with attributes " + jobject);
        }
        return sb.toString();
    }

    public StatCore() {
        // All tracking work runs in order on this single thread, which is why fields touched by
        // posted tasks take no lock.
        HandlerThread thread = new HandlerThread("BDStatCore", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.pageTracker = new PageViewSession();
        this.sessionStore = new SessionStore();

        HandlerThread dataThread = new HandlerThread("dataAnalyzeThread");
        dataThread.start();
        dataThread.setPriority(Thread.MAX_PRIORITY);
        new Handler(dataThread.getLooper());
    }

    /**
     * The second check, made under the class lock, lets concurrent first callers construct at most
     * one instance, and so start one BDStatCore thread.
     */
    public static StatCore getInstance() {
        if (instance == null) {
            synchronized (StatCore.class) {
                if (instance == null) {
                    instance = new StatCore();
                }
            }
        }
        return instance;
    }
}
