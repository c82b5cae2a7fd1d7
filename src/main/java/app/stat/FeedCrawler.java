/*
 * Turns feed-style containers into exposure records. Each direct child of a tracked container that
 * shows enough of its area becomes a PageEventRecord, filed in viewRecords by container and event
 * key. A child that still matches on the next scan extends its earlier record instead of adding a
 * new one. recordVisibleEvents first stamps the scan time onto records seen in the previous scan,
 * then scans the containers. collectViews separately walks a view tree to gather clickable views
 * and node areas. state controls which views count, and the single instance owns a background
 * handler thread.
 */
package app.stat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 扫描feed 类型上报动作
 */
public final class FeedCrawler {
    /**
     * Shared instance; building it starts the background thread in the constructor.
     */
    public static final FeedCrawler INSTANCE = new FeedCrawler();
    public final Handler handler;
    public Context context;
    public boolean enabled = true;
    /**
     * 1 admits every view, 2 admits only views carrying a Boolean tag, and 3 means stopped; any
     * value other than 1 or 2 skips all views. Volatile, so a change made on one thread is seen by
     * other threads at once.
     */
    public volatile int state = 1;
    public WeakReference<Activity> activityRef;
    /**
     * Containers whose direct children are scanned for exposure. Weak references let the
     * containers be garbage collected, and cleared references are skipped.
     */
    public final List<WeakReference<View>> trackedViews = Collections.synchronizedList(new ArrayList());

    public boolean paused;
    public String sessionKey;
    public String pageId;
    public String pagePath;
    public String pageTitle;
    public long startTime;
    public long endTime;
    public boolean started;
    public String sessionId;
    public ScanTask scanTask;
    public ArrayList pendingList = new ArrayList<>();
    public final HashMap<WeakReference<View>, ArrayList<ViewRecord>> clickRecords = new HashMap<>();
    /**
     * Maps a container reference to an event key, then to the records filed under that key.
     * WeakReference keys compare by identity, so a container's entry can only be found by scanning
     * the keys and dereferencing each one.
     */
    public final HashMap<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> viewRecords = new HashMap<>();
    public ScanListener scanListener = null;
    public float lastX = 0.0F;
    public float lastY = 0.0F;
    public final Object lock = new Object();

    /**
     * Passes PageEventRecord.buildKey the same inputs that recordVisibleEvents derives for a child
     * and its container: the title (or empty), the element id from tag -97004, the page name, the
     * slots, the element and event paths, and locality. The key built here therefore lines up with
     * the keys under which exposure records are filed.
     */
    public static String buildEventKey(Activity activity, View view, View container) {
        HashMap<String, String> map = ViewUtils.getTitleAndContent(view, true);
        String title = (map.size() <= 0 || TextUtils.isEmpty(map.get("title")))
                ? "" : map.get("title");
        String elementId = "";
        if (view != null) {
            Object tag = view.getTag(-97004);
            if (tag != null && (tag instanceof String)) {
                elementId = (String) tag;
            }
        }
        String pageName = ViewUtils.getPageName(activity);
        boolean isChildOf = ViewUtils.isEventLocal(container);
        String eventPath = ViewUtils.getEventPath(container, ViewUtils.getPageName(activity));
        return PageEventRecord.buildKey(elementId, pageName,
                ViewUtils.getSlots(activity, view),
                title,
                ViewUtils.getElementPath(view, ViewUtils.getViewPath(container)),
                eventPath,
                isChildOf);
    }

    /**
     * In state 2 only a Boolean under tag -97002 lets a view through, and its true or false value
     * is not read; a null view is skipped.
     */
    public final boolean shouldSkip(View view) {
        boolean shouldSkip = true;
        switch (this.state) {
            case 1:
                shouldSkip = false;
                break;
            case 2:
                if (view != null) {
                    Object object = view.getTag(-97002);
                    if (object != null && (object instanceof Boolean)) {
                        shouldSkip = false;
                    }
                }
                break;
        }
        return shouldSkip;
    }

    public final boolean isStopped() {
        return this.state == 3;
    }

    public FeedCrawler() {
        // Tasks posted to handler run one at a time, in posting order, on this thread's looper.
        HandlerThread handlerThread = new HandlerThread("feedViewCrawlerThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Equal references match first, so two nulls match. Otherwise a null or empty side fails, so
     * two distinct empty String objects do not match, while "a" and new String("a") do.
     */
    public static boolean isSameString(String str, String other) {
        if (str == other) {
            return true;
        }
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(other)) {
            return false;
        }
        return str.equals(other);
    }

    /**
     * Both steps treat time as "now". A time earlier than a record's start gives that record a
     * negative duration, so callers should pass non-decreasing times.
     */
    public final void recordVisibleEvents(Activity activity, long time) {
        //step1
        HashMap<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> map = this.viewRecords;
        // Step 1 runs only when records exist. Step 2 runs regardless and may create the first
        // ones.
        if (map != null && map.size() != 0) {
            for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> it :
                    map.entrySet()) {
                HashMap<String, ArrayList<PageEventRecord>> value = it.getValue();
                if (value != null) {
                    for (Map.Entry<String, ArrayList<PageEventRecord>> entry : value.entrySet()) {
                        ArrayList<PageEventRecord> recordList = entry.getValue();
                        if (recordList != null && recordList.size() != 0) {
                            for (int vIdx = 0; vIdx < recordList.size(); vIdx++) { // 一个view 得到key下对应的list
                                PageEventRecord record = recordList.get(vIdx);
                                // Example: a record matched at the last scan has refresh and end
                                // both 1000 and start 1000. Called at 3000, its end becomes 3000
                                // and its duration "2000". A record not matched last time already
                                // has end past refresh, so it keeps its values and stays closed.
                                if (record.refreshTime == record.endTime) {
                                    record.endTime = time;
                                    record.duration = String.valueOf(record.endTime - record.startTime);
                                }
                            }
                        }
                    }
                }
            }
        }

        //step2
        List<WeakReference<View>> list = this.trackedViews;
        if (list != null && list.size() > 0) {
            // Index-based loop over the synchronized list. The list can shrink between the size
            // check and get, and an out-of-range index is then swallowed and that slot skipped.
            for (int i = 0; i < list.size(); i++) {
                WeakReference<View> weakView = null;
                try {
                    weakView = list.get(i);
                } catch (Exception ignored) {
                }
                if (weakView != null) {
                    View container = weakView.get();
                    // Only visible, state-admitted ViewGroups are expanded; a non-group container
                    // contributes nothing.
                    if (container != null && ViewUtils.isVisible(container) && !shouldSkip(container) && (container instanceof ViewGroup)) {
                        ViewGroup viewGroup = (ViewGroup) container;
                        for (int childIdx = 0; childIdx < viewGroup.getChildCount(); childIdx++) {//只支持两层展开
                            View childView = viewGroup.getChildAt(childIdx);
                            if (childView != null && ViewUtils.isVisible(childView)) {
                                boolean isVisible = false;
                                //可见面积占比阈值，限制在0到100之间
                                float rate = ViewConfig.INSTANCE.visibleRate;
                                if (rate < 0) {
                                    rate = 0;
                                } else if (rate > 100) {
                                    rate = 100;
                                }
                                // Turns the percentage into a fraction. Example: visibleRate 50
                                // becomes 0.5, so a 200 by 100 child needs a clipped global
                                // visible area of at least 10000 pixels.
                                rate /= 100;
                                int eventWidth = childView.getWidth();
                                int eventHeight = childView.getHeight();
                                int eventArea = eventWidth * eventHeight;
                                // Children with zero width or height never count as visible,
                                // whatever the rate.
                                if (eventArea > 0) {
                                    Rect rect = null;
                                    // For any visibility but VISIBLE rect stays null and the child
                                    // never counts. If getGlobalVisibleRect throws, the empty rect
                                    // has area 0 and passes only when the rate is 0.
                                    if (childView.getVisibility() == View.VISIBLE) {
                                        rect = new Rect();
                                        try {
                                            childView.getGlobalVisibleRect(rect);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    if (rect != null) {
                                        int clipArea = rect.width() * rect.height();
                                        if (clipArea >= (rate * eventWidth * eventHeight)) {
                                            isVisible = true;
                                        }
                                    }
                                }
                                if (isVisible) {
                                    HashMap<String, String> contentAndTitle = ViewUtils.getTitleAndContent(childView, true);
                                    String title = "";
                                    String content = "";
                                    // A missing or empty title or content becomes the empty
                                    // string.
                                    if (contentAndTitle.size() > 0) {
                                        title = !TextUtils.isEmpty(contentAndTitle.get("title"))
                                                ? contentAndTitle.get("title") : "";
                                        content = !TextUtils.isEmpty(contentAndTitle.get("content"))
                                                ? contentAndTitle.get("content") : "";
                                    }

                                    String elementId = "";
                                    Object tag = childView.getTag(-97004);
                                    if (tag != null && tag instanceof String) {
                                        elementId = (String) tag;
                                    }

                                    String pageName = ViewUtils.getPageName(activity);
                                    boolean isEventLocal = ViewUtils.isEventLocal(container);
                                    String eventPath = ViewUtils.getEventPath(container, ViewUtils.getPageName(activity));
                                    JSONArray multiple_slots = ViewUtils.getSlots(activity, childView);
                                    String elementExpose = ViewUtils.getElementPath(childView, ViewUtils.getViewPath(container));

                                    // time - time is 0, so a fresh record has duration "0", and
                                    // all three time arguments are the scan time.
                                    String duration = String.valueOf(time - time);
                                    JSONArray historyTitles = new JSONArray();
                                    PageEventRecord record = new PageEventRecord(elementId, pageName, multiple_slots, title, content, elementExpose, eventPath, isEventLocal, time, time, time, duration, historyTitles);
                                    //获取第一个container
                                    //在添加到列表
                                    long newRefreshTime = record.refreshTime;
                                    long newEndTime = record.endTime;
                                    // Without a title or an event path, no record is made or
                                    // extended for this child.
                                    if (!TextUtils.isEmpty(title)) {
                                        if (!TextUtils.isEmpty(eventPath)) {
                                            HashMap<String, ArrayList<PageEventRecord>> events = null;
                                            WeakReference<View> weakReference = null;
                                            LinkedHashMap<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> linkedHashMap = null;
                                            // Finds the container's entry by comparing referents
                                            // with ==. The loop ends at the first match; entries
                                            // whose reference was cleared are passed over.
                                            Iterator<Map.Entry<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>>> entryIt = map.entrySet().iterator();
                                            while (true) {
                                                if (entryIt.hasNext()) {
                                                    Map.Entry<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> next = entryIt.next();
                                                    WeakReference<View> key = next.getKey();
                                                    if (key != null) {
                                                        View eventView = key.get();
                                                        if (eventView != null) {
                                                            if (eventView == container) {
                                                                linkedHashMap = new LinkedHashMap<>();
                                                                linkedHashMap.put(key, next.getValue());
                                                                weakReference = key;
                                                                events = next.getValue();
                                                                break;
                                                            }
                                                        } else {
                                                            continue;
                                                        }
                                                    } else {
                                                        continue;
                                                    }
                                                } else {
                                                    break;
                                                }
                                            }
                                            PageEventRecord existRecord = null;
                                            boolean mFlag = false;
                                            if (linkedHashMap != null && linkedHashMap.size() > 0) {
                                                Iterator<Map.Entry<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>>> matchIt = linkedHashMap.entrySet().iterator();
                                                if (matchIt.hasNext()) {
                                                    Map.Entry<WeakReference<View>, HashMap<String, ArrayList<PageEventRecord>>> matchEntry = matchIt
                                                            .next();
                                                    WeakReference<View> viewWk = matchEntry.getKey();
                                                    HashMap<String, ArrayList<PageEventRecord>> eventMap = matchEntry.getValue();
                                                    events = eventMap;
                                                    weakReference = viewWk;
                                                }
                                            }
                                            // Walks every event key under the container, looking
                                            // for a prior record that this sighting continues.
                                            if (events != null) {
                                                Iterator<Map.Entry<String, ArrayList<PageEventRecord>>> evIt = events.entrySet().iterator();
                                                while (evIt.hasNext()) {
                                                    Map.Entry<String, ArrayList<PageEventRecord>> eventRecord = evIt.next();
                                                    ArrayList<PageEventRecord> records = eventRecord.getValue();
                                                    if (records != null && records.size() != 0) {
                                                        for (int idx = 0; idx < records.size(); idx++) {
                                                            PageEventRecord befEvent = records.get(idx);
                                                            long befRefreshTime = befEvent.refreshTime;
                                                            long befEndTime = befEvent.endTime;
                                                            // A prior record matches when the element id, page
                                                            // name, slots JSON text (or both null), title,
                                                            // element path, event path and locality all agree.
                                                            // Slots are compared through toString, so equal
                                                            // arrays in different objects still match.
                                                            if (isSameString(befEvent.elementId, record.elementId) && isSameString(befEvent.pageName, record.pageName)) {
                                                                JSONArray multiBConObj = record.slots;
                                                                JSONArray multiAConObj = befEvent.slots;
                                                                mFlag = multiAConObj == null && multiBConObj == null
                                                                        || multiAConObj != null && multiBConObj != null
                                                                        && isSameString(multiAConObj.toString(), multiBConObj.toString());
                                                                if (mFlag) {
                                                                    if (isSameString(befEvent.title, title)) {
                                                                        if (isSameString(befEvent.elementPath, record.elementPath)) {
                                                                            if (isSameString(befEvent.eventPath, eventPath)) {
                                                                                mFlag = befEvent.isLocal == record.isLocal;
                                                                                if (mFlag) {
                                                                                    // Continuity test. Step 1 set the end of a record
                                                                                    // matched at the previous scan to this time, so
                                                                                    // befEndTime equals record.endTime. Example: seen at
                                                                                    // 1000 and scanned again at 3000 makes end 3000,
                                                                                    // which matches 3000. A record missed at 3000 and
                                                                                    // visible again at 5000 fails the test, because its
                                                                                    // refresh of 1000 is less than its end of 3000, and
                                                                                    // 3000 differs from 5000.
                                                                                    if (befRefreshTime >= befEndTime || befEndTime == record.endTime) {
                                                                                        existRecord = befEvent;
                                                                                        // break leaves only this key's list. Later keys are
                                                                                        // still scanned, and a match there replaces
                                                                                        // existRecord.
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }
                                                        //如果是一般事件，发现历史集合中有就用历史的，不在重新生成新的事件
                                                    }
                                                }
                                            }
                                            // No continuing record, so the new one is filed under
                                            // its key; an empty key drops it.
                                            if (existRecord == null) { //新事件
                                                String evKey = PageEventRecord.buildKey(record.elementId, record.pageName, record.slots, record.title, record.elementPath, record.eventPath, record.isLocal);
                                                if (!TextUtils.isEmpty(evKey)) {
                                                    if (events == null) {
                                                        HashMap<String, ArrayList<PageEventRecord>> newEvents = new HashMap<>();
                                                        ArrayList<PageEventRecord> eventList = new ArrayList<>();
                                                        eventList.add(record);
                                                        newEvents.put(evKey, eventList);
                                                        // events and weakReference are set together, so a
                                                        // container with no entry gets a fresh WeakReference
                                                        // as its new map key.
                                                        if (weakReference == null) {
                                                            weakReference = new WeakReference<>(container);
                                                        }
                                                        map.put(weakReference, newEvents);
                                                    } else {
                                                        ArrayList<PageEventRecord> eventList = events.get(evKey);
                                                        if (eventList == null) {
                                                            eventList = new ArrayList<>();
                                                            eventList.add(record);
                                                            events.put(evKey, eventList);
                                                        } else {
                                                            // The same key with no continuing match appends a
                                                            // second record, such as for a child that was hidden
                                                            // at one scan and shown again at the next.
                                                            eventList.add(record);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Extends the match to this scan. Example: start
                                                // 1000 and seen again at 3000 makes end and refresh
                                                // 3000, with duration "2000".
                                                existRecord.endTime = newEndTime;
                                                existRecord.refreshTime = newRefreshTime;
                                                existRecord.duration = String.valueOf(existRecord.endTime - existRecord.startTime);
                                            }

                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Depth-first walk from root that fills the three caller-owned collections; they are appended
     * to and never cleared here.
     */
    public final void collectViews(Activity activity, View root, HashMap<View, Integer> areaMap, ArrayList<View> scanViews, ArrayList<View> scanRoots) {
        if (root != null) {
            // An ignored view prunes its whole subtree.
            if (ViewUtils.isIgnored(activity, root)) {
                return;
            }
            boolean clickable = ViewUtils.isClickableView(root);
            // scanViews gets clickable views that state admits and that are visible. scanRoots
            // gets every clickable view regardless of state or visibility.
            if (clickable && !shouldSkip(root) && ViewUtils.isVisible(root)) {
                scanViews.add(root);
            }
            if (clickable) {
                scanRoots.add(root);
            }
            // Areas are kept for clickable views, WebViews and ScrollViews. Zero-area nodes are
            // left out, so a view not yet laid out (0 by 0) has no entry.
            if (clickable || (root instanceof WebView) || (root instanceof ScrollView)) {
                int area = root.getWidth() * root.getHeight();
                if (area != 0) {
                    areaMap.put(root, area);
                }
            }
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    // A failure in one child's subtree is printed and swallowed, so its siblings
                    // are still walked.
                    try {
                        View child = viewGroup.getChildAt(i);
                        collectViews(activity, child, areaMap, scanViews, scanRoots);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
