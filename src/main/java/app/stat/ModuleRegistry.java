package app.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The four lifecycle modules of the SDK: automatic activity pages, session timeout, feed exposure
 * and the three-finger view snapshot.
 */
public final class ModuleRegistry {
    public static boolean registered;
    public static Application.ActivityLifecycleCallbacks activityModule;
    public static Application.ActivityLifecycleCallbacks sessionModule;
    public static Application.ActivityLifecycleCallbacks pageModule;
    public static Application.ActivityLifecycleCallbacks eventModule;

    /** Reacts to resume and pause only. */
    abstract static class Module implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static void init() {
        if (activityModule != null) {
            return;
        }
        activityModule = new Module() {
            @Override
            public void onActivityResumed(Activity activity) {
                StatCore.getInstance().onPageStateChange(activity, true);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                StatCore.getInstance().onActivityResume(activity, true);
            }
        };
        sessionModule = new Module() {
            @Override
            public void onActivityResumed(Activity activity) {
                StatCore core = StatCore.getInstance();
                if (core.cleanupTask != null) {
                    core.handler.removeCallbacks(core.cleanupTask);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                StatCore core = StatCore.getInstance();
                if (core.cleanupTask != null) {
                    core.handler.postDelayed(core.cleanupTask, core.pageTracker.sessionTimeout);
                }
            }
        };
        pageModule = new Module() {
            @Override
            public void onActivityResumed(Activity activity) {
                FeedCrawler crawler = FeedCrawler.INSTANCE;
                crawler.context = activity.getApplicationContext();
                crawler.activityRef = new WeakReference<>(activity);
                crawler.trackedViews.clear();
                addContainers(ViewUtils.getContentView(activity), crawler);
                if (crawler.scanTask == null) {
                    crawler.scanTask = new ScanTask(crawler);
                }
                crawler.handler.removeCallbacks(crawler.scanTask);
                crawler.handler.post(crawler.scanTask);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                FeedCrawler crawler = FeedCrawler.INSTANCE;
                if (crawler.scanTask != null) {
                    crawler.handler.removeCallbacks(crawler.scanTask);
                }
                // the records are handed over on the feed thread, after a scan under way
                crawler.handler.post(() -> {
                    ArrayList<PageEventRecord> records = new ArrayList<>();
                    for (HashMap<String, ArrayList<PageEventRecord>> byKey : crawler.viewRecords.values()) {
                        for (ArrayList<PageEventRecord> list : byKey.values()) {
                            records.addAll(list);
                        }
                    }
                    crawler.viewRecords.clear();
                    StatCore.getInstance().handler.post(new EventBatchSaver(EventStore.INSTANCE, activity.getApplicationContext(), records));
                });
            }
        };
        eventModule = new Module() {
            @Override
            public void onActivityResumed(Activity activity) {
                Window window = activity.getWindow();
                if (!(window.getCallback() instanceof TouchDispatcher)) {
                    window.setCallback(new TouchDispatcher(window.getCallback(), new MultiTouchListener(new GestureTracker(activity))));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Window window = activity.getWindow();
                if (window.getCallback() instanceof TouchDispatcher) {
                    window.setCallback(((TouchDispatcher) window.getCallback()).wrapped);
                }
            }
        };
    }

    /** The list containers (AdapterView, RecyclerView) under view. */
    static void addContainers(View view, FeedCrawler crawler) {
        if (view instanceof AdapterView || view instanceof RecyclerView) {
            crawler.trackedViews.add(new WeakReference<>(view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addContainers(group.getChildAt(i), crawler);
            }
        }
    }

    private ModuleRegistry() {
    }
}
