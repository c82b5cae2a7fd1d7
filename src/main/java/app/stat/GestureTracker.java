package app.stat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After three fingers are held on an activity (message 100), stores a snapshot of it: the screen
 * as PNG and its view tree.
 */
public final class GestureTracker {
    public static boolean active;
    private static HandlerThread thread;

    public final Handler handler;
    public final WeakReference<Activity> activityRef;

    public GestureTracker(Activity activity) {
        activityRef = new WeakReference<>(activity);
        synchronized (GestureTracker.class) {
            if (thread == null) {
                thread = new HandlerThread("GestureTracker");
                thread.start();
            }
        }
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    snapshot();
                }
            }
        };
    }

    /** Runs off the main thread: captureBitmap waits for it. */
    void snapshot() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        try {
            Bitmap bitmap = new ViewTreeSnapshotter().captureBitmap(activity);
            View root = ViewUtils.getRootView(activity);
            JSONArray tree = new JSONArray();
            ViewTreeSnapshotter.collectViewTree(activity, root, tree, "", root);
            JSONObject snapshot = new JSONObject();
            snapshot.put("t", System.currentTimeMillis());
            snapshot.put("page", activity.getClass().getName());
            snapshot.put("tree", tree);
            String png = "";
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                png = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
            snapshot.put("png", png);
            EventStore store = EventStore.INSTANCE;
            store.load(activity);
            store.snapshots.put(snapshot);
            store.save(activity.getApplicationContext());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
