/*
 * Produces two things for an activity's screen: a JSON description of its view tree and a reduced
 * screenshot. collectViewTree walks views depth first and writes one node per identified view with
 * its path, id, type, value, frame in dp, alpha, z order and children. For a WebView it asks the
 * page for its own tree through JavaScript. captureBitmap posts the shared SnapshotCallable to the
 * main thread, which renders the activity's root view and scales it into one reused buffer at the
 * default density. The callable, its snapshot list and the buffer are reused by every capture.
 */
package app.stat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewTreeSnapshotter {
    /**
     * Owns the reused output bitmap, replaced only when the scaled size changes, and a filtering
     * paint; the bitmap is replaced and drawn while synchronized on the buffer.
     */
    public static final class BitmapBuffer {
        public final Paint paint;
        public Bitmap bitmap;

        public BitmapBuffer() {
            super();
            // Density-scaled draws are filtered.
            this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            this.bitmap = null;
        }
    }

    /**
     * Runs on the main thread with activity set first; each call clears and refills the same
     * snapshots list, so a returned list changes on the next call.
     */
    public static final class SnapshotCallable implements Callable {
        public Activity activity;
        public final ArrayList snapshots;
        public final BitmapBuffer buffer;
        public final DisplayMetrics metrics;

        public SnapshotCallable() {
            super();
            this.metrics = new DisplayMetrics();
            this.snapshots = new ArrayList();
            this.buffer = new BitmapBuffer();
        }

        @Override
        public Object call() {
            this.snapshots.clear();
            HashSet activities = new HashSet(1);
            // The set holds only the current activity, so the loop builds exactly one snapshot.
            activities.add(this.activity);
            for(Object item: activities) {
                Activity current = (Activity)item;
                View contentView = ViewUtils.getContentView(current);
                // A missing content view leaves the root null; both capture paths then fail inside
                // their catches and the snapshot gets no buffer.
                View rootView = contentView == null ? null : contentView.getRootView();
                current.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
                ViewSnapshot snapshot = new ViewSnapshot(rootView);
                this.snapshots.add(snapshot);
            }
            int count = this.snapshots.size();
            for(int index = 0; index < count; ++index) {
                ViewSnapshot snapshot = (ViewSnapshot)this.snapshots.get(index);
                // Turned off before the capture and back on after it, for each snapshot.
                EditTextHelper.setEditTextVisible(this.activity, false);
                View view = snapshot.view;
                Bitmap bitmap = null;
                // View.createSnapshot is hidden, so it is called through reflection
                try {
                    Method createSnapshot = View.class.getDeclaredMethod("createSnapshot", Bitmap.Config.class, Integer.TYPE, Boolean.TYPE);
                    createSnapshot.setAccessible(true);
                    // Requests a 16-bit RGB_565 bitmap; any reflection failure is logged and
                    // leaves bitmap null.
                    bitmap = (Bitmap) createSnapshot.invoke(view, Bitmap.Config.RGB_565, -1, Boolean.FALSE);
                }
                catch(NoSuchMethodException noSuchMethodException) {
                    ErrorLogger.log(noSuchMethodException);
                }
                catch(IllegalArgumentException illegalArgumentException) {
                    ErrorLogger.log(illegalArgumentException);
                }
                catch(InvocationTargetException | IllegalAccessException | ClassCastException reflectionException) {
                    ErrorLogger.log(reflectionException);
                }
                catch(Exception exception) {
                    ErrorLogger.log(exception);
                }
                // Falls back to the drawing cache when the snapshot could not be taken
                Boolean cacheWasEnabled = null;
                if(bitmap == null) {
                    try {
                        // The prior cache setting is kept so it can be restored after the capture.
                        cacheWasEnabled = view.isDrawingCacheEnabled();
                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache(true);
                        bitmap = view.getDrawingCache();
                    }
                    catch(Exception exception) {
                        ErrorLogger.log(exception);
                    }
                }
                if(bitmap != null) {
                    // Scale maps the bitmap to 160 dpi: at density 480 the scale is 160/480, so
                    // 1080x1920 becomes (int)(360+0.5)=360 by (int)(640+0.5)=640; density 0 keeps
                    // scale 1.
                    float scale = bitmap.getDensity() == 0 ? 1f : 160f / ((float)bitmap.getDensity());
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int scaledWidth = (int)(bitmap.getWidth() * scale + 0.5);
                    int scaledHeight = (int)(bitmap.getHeight() * scale + 0.5);
                    // Bitmaps with zero width or height, or whose scaled size rounds to zero, are
                    // not drawn.
                    if((width > 0 && height > 0 && scaledWidth > 0 && scaledHeight > 0)) {
                        BitmapBuffer bitmapBuffer = this.buffer;
                        synchronized(bitmapBuffer) {
                            // Reallocates only on a size change, so equal-sized captures draw over
                            // the previous image; an OutOfMemoryError leaves the buffer bitmap
                            // null.
                            if(bitmapBuffer.bitmap == null || bitmapBuffer.bitmap.getWidth() != scaledWidth || bitmapBuffer.bitmap.getHeight() != scaledHeight) {
                                Bitmap created;
                                try {
                                    created = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
                                }
                                catch(OutOfMemoryError ignored) {
                                    created = null;
                                }
                                bitmapBuffer.bitmap = created;
                                if(created != null) {
                                    // Matching the target density, so drawBitmap scales the
                                    // source down to the buffer size.
                                    created.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                                }
                            }
                            if(bitmapBuffer.bitmap != null) {
                                Canvas canvas = new Canvas(bitmapBuffer.bitmap);
                                canvas.drawBitmap(bitmap, 0f, 0f, bitmapBuffer.paint);
                            }
                        }
                    }
                }
                // Turned back off only when this code enabled a cache that was off; after a
                // successful reflective snapshot the setting was never touched.
                if(cacheWasEnabled != null && !(boolean) cacheWasEnabled) {
                    view.setDrawingCacheEnabled(false);
                }
                // All snapshots share this one buffer; a view that gave no bitmap gets none, so an
                // earlier screen left in the buffer is not taken for it.
                snapshot.buffer = bitmap == null ? null : this.buffer;
                EditTextHelper.setEditTextVisible(this.activity, true);
            }
            return this.snapshots;
        }
    }

    /**
     * Pairs a captured view with the shared buffer, or with null when that view yielded no bitmap.
     */
    public static final class ViewSnapshot {
        public BitmapBuffer buffer;
        public final View view;

        public ViewSnapshot(View view) {
            super();
            this.view = view;
            this.buffer = null;
        }
    }

    public static volatile String currentPage;
    /**
     * Posts capture tasks to the main looper, where the views are drawn.
     */
    public final Handler mainHandler;
    public final SnapshotCallable snapshotTask;
    public static volatile int activityCount = 0;

    public ViewTreeSnapshotter() {
        super();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.snapshotTask = new SnapshotCallable();
    }

    /**
     * Appends a node for view to array and recurses into its children, passing its own type as
     * their parentType. A null view or frame, the marker tag, an empty path, an ignored view, or
     * no usable id ends the walk for that view and its whole subtree. Throws JSONException from
     * puts or from parsing a WebView's answer.
     */
    public static void collectViewTree(Activity activity, View view, JSONArray array, String parentType, View referenceView) throws JSONException {
        JSONArray children;
        if(view == null) {
            return;
        }
        Rect rect = ViewUtils.getViewRect(view);
        if(rect == null) {
            return;
        }
        Object tag = view.getTag(0xFFFFEC78);
        // Only a String tag equal to the marker counts; any other tag value lets the view through.
        String editMarker = tag == null || !(tag instanceof String) || !((String)tag).equals("baidu_mtj_edit_txtview") ? null : "baidu_mtj_edit_txtview";
        if(editMarker != null) {
            return;
        }
        String viewPath = ViewUtils.getViewPath(view);
        if(TextUtils.isEmpty(viewPath)) {
            return;
        }
        if(ViewUtils.isIgnored(activity, view)) {
            return;
        }
        // The id comes from the tag id, else the custom id for the parent type, else one derived
        // from content relative to referenceView.
        String viewId = ViewUtils.getTagId(view);
        if(TextUtils.isEmpty(viewId)) {
            String customId = ViewUtils.getCustomId(view, parentType);
            if(TextUtils.isEmpty(customId)) {
                viewId = ViewUtils.getIdFromContent(view, referenceView);
                if(TextUtils.isEmpty(viewId)) {
                    return;
                }
            }
            else {
                viewId = customId;
            }
        }
        long numericId = -1L;
        // The id must parse as a non-negative long: "42" passes, "-3" parses but is negative, and
        // "btn" fails and keeps -1, so both are skipped.
        try {
            numericId = Long.parseLong(viewId);
        }
        catch(Exception ignored) {
        }
        if(numericId < 0L) {
            return;
        }
        JSONObject node = new JSONObject();
        JSONArray pathArray = new JSONArray();
        JSONObject pathEntry = new JSONObject();
        pathEntry.put("p", viewPath);
        pathEntry.put("i", viewId);
        String viewType = ViewUtils.getViewType(view);
        pathEntry.put("t", viewType);
        pathArray.put(pathEntry);
        node.put("path", pathArray);
        node.put("type", viewType);
        node.put("value", ViewUtils.getViewValue(view));
        JSONObject frame = new JSONObject();
        frame.put("x", DensityUtils.toDp(activity, rect.left));
        frame.put("y", DensityUtils.toDp(activity, rect.top));
        frame.put("w", DensityUtils.toDp(activity, rect.width()));
        frame.put("h", DensityUtils.toDp(activity, rect.height()));
        node.put("frame", frame);
        float alpha = view.getAlpha();
        Drawable background = view.getBackground();
        // Combines view alpha with the background drawable's 0-255 alpha, e.g. 0.5 × 255 truncates
        // to 127; a view without a background reports 0.
        node.put("alpha", ((int)(alpha * ((float)(background == null ? 0 : background.getAlpha())))));
        node.put("page", activity.getClass().getName());
        node.put("z", view.getZ());
        if(view instanceof WebView) {
            WebView webView = (WebView)view;
            // Clearing the shared result first keeps an answer left by an earlier WebView from
            // being read as this one's.
            WebViewResultHolder.result = "";
            int left = DensityUtils.toDp(activity, rect.left);
            int top = DensityUtils.toDp(activity, rect.top);
            int width = DensityUtils.toDp(activity, rect.width());
            int height = DensityUtils.toDp(activity, rect.height());
            WindowManager windowManager = activity.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = DensityUtils.toDp(activity, displayMetrics.widthPixels);
            String viewport = "{\"x\": " + left + ", \"y\": " + top + ", \"w\": " + width + ", \"h\": " + height + ", \"sw\": " + screenWidth + ", \"sh\": " + DensityUtils.toDp(activity, displayMetrics.heightPixels) + "}";
            // The viewport JSON and the name of a native callback are passed to the page's
            // getViewportTree function, loaded on the UI thread.
            activity.runOnUiThread(new WebViewTreeLoader(webView, "javascript:window._automtj.getViewportTree('android', '" + viewport + "', 'window.WebViewInterface.setViewportTreeToNative')"));
            // Polls for the page's answer, up to 15 times 20 ms
            int attempt = 0;
            String result;
            for(result = ""; attempt < 15; ++attempt) {
                try {
                    Thread.sleep(20L);
                }
                catch(Exception ignored) {
                }
                if(!TextUtils.isEmpty(WebViewResultHolder.result)) {
                    result = WebViewResultHolder.result;
                    break;
                }
            }
            String url;
            // With no answer within the polling window, the node gets an empty child array and url
            // "/".
            if(!TextUtils.isEmpty(result)) {
                // A non-empty but malformed answer throws here and aborts the whole walk.
                JSONObject resultObject = new JSONObject(result);
                url = resultObject.optString("url");
                children = resultObject.optJSONArray("objects");
            }
            else {
                url = "";
                children = null;
            }
            if(children == null) {
                children = new JSONArray();
            }
            node.put("child", children);
            if(TextUtils.isEmpty(url)) {
                node.put("url", "/");
            }
            else {
                node.put("url", url);
            }
        }
        node.put("edit", (ViewUtils.isEditable(view, parentType) ? 1 : 0));
        array.put(node);
        // A WebView's children come from the page only, so its native child views are not walked.
        if(view instanceof WebView) {
            return;
        }
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            JSONArray childArray = new JSONArray();
            // The child array is attached before recursing, and each child appends its node to it
            // in order.
            node.put("child", childArray);
            for(int index = 0; index < viewGroup.getChildCount(); ++index) {
                ViewTreeSnapshotter.collectViewTree(activity, viewGroup.getChildAt(index), childArray, viewType, referenceView);
            }
        }
        else {
            // Leaf views still get an empty child array, so every emitted node has one.
            node.put("child", new JSONArray());
        }
    }

    /**
     * Runs the snapshot on the main thread and waits up to 2 seconds. Called on the main thread,
     * it always times out because the posted task cannot run. Returns null on timeout or failure.
     * Otherwise it returns the shared buffer bitmap, which the next capture overwrites and which
     * is null if allocation failed or the view gave no bitmap.
     */
    public final Bitmap captureBitmap(Activity activity) {
        this.snapshotTask.activity = activity;
        // A new FutureTask wraps the shared callable each time, since a FutureTask runs only once.
        FutureTask futureTask = new FutureTask(this.snapshotTask);
        this.mainHandler.post(futureTask);
        // Starts as an empty list so an interrupt, timeout or other failure ends in a null result.
        List list = Collections.emptyList();
        try {
            list = (List)futureTask.get(2L, TimeUnit.SECONDS);
        }
        catch(InterruptedException interruptedException) {
            ErrorLogger.log(interruptedException);
        }
        catch(TimeoutException timeoutException) {
            // Walks the timeout's cause chain for an UnknownHostException; either way a timeout
            // returns null, since the list stays empty.
            Throwable cause = timeoutException;
            while(cause != null) {
                if(cause instanceof UnknownHostException) {
                    return null;
                }
                cause = cause.getCause();
            }
        }
        catch(Exception exception) {
            ErrorLogger.log(exception);
        }
        return list.size() == 0 || ((ViewSnapshot)list.get(0)).buffer == null ? null : ((ViewSnapshot)list.get(0)).buffer.bitmap;
    }
}
