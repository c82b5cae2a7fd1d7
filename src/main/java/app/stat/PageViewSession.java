/*
 * Keeps the open session and per-page states in memory and mirrors the session as JSON in
 * EventStore.INSTANCE.openSession. refreshSession expires an idle session and opens a new one.
 * endPage appends a visit to the open record and saves it. endSession moves the record into
 * store.sessions, saves, and posts an EventCacheUploader with the visits. lastEndTime, set after a
 * page ends, drives both the idle timeout and the default end time.
 */
package app.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The open session and the pages shown in it. Touched only on the StatCore thread.
 */
public final class PageViewSession {

    /** A page being shown: since when, and under which name. */
    public static final class PageViewState {
        public boolean active;
        public long timestamp;
        public String pageName;
    }

    public boolean sessionStarted;
    public long sessionStart;
    public boolean ended;
    public long lastEndTime;
    /**
     * The idle limit in milliseconds, compared with now minus lastEndTime.
     */
    public int sessionTimeout = 30000;
    public PageInfo localPageInfo;
    public PageInfo remotePageInfo;
    public final SessionStore session = new SessionStore();
    /** Automatic activity pages. */
    public PageViewState resumeState = new PageViewState();
    /** Activity pages the app reports itself. */
    public PageViewState pauseState = new PageViewState();
    /**
     * One state per page name, created on demand and cleared when a session ends.
     */
    private final HashMap<String, PageViewState> pageStates = new HashMap<>();

    /**
     * Ends a session idle past the timeout, and opens one when none is open; a stored session that
     * an earlier process left open is closed first.
     */
    public void refreshSession(Context context, long now, boolean fromApplication) {
        // Example with the 30000 default: sessionStart 1000, lastEndTime 5000 and now 40000 give
        // 35000 > 30000. The session therefore ends at lastEndTime, and a new one opens below. A
        // session with no ended page (lastEndTime 0) never times out here.
        if (sessionStart > 0 && lastEndTime > 0 && now - lastEndTime > sessionTimeout) {
            endSession(context, -1L, false, false, 0);
        }
        if (sessionStart <= 0) {
            EventStore store = EventStore.INSTANCE;
            store.load(context);
            JSONObject left = store.openSession;
            if (left != null) {
                // still open when the process ended: closed at its last page's end, as one that timed out
                JSONArray pages = left.optJSONArray("pages");
                JSONObject last = pages == null ? null : pages.optJSONObject(pages.length() - 1);
                // A leftover record with no pages falls back to its own start, so it closes with
                // zero length.
                endSession(context, last != null ? last.optLong("end") : left.optLong("start"), fromApplication, false, 0);
            }
            sessionStart = now;
            session.sessionId = now;
            sessionStarted = false;
            JSONObject record = new JSONObject();
            try {
                record.put("id", now);
                record.put("start", now);
                record.put("pages", new JSONArray());
            } catch (JSONException ignored) {
            }
            store.openSession = record;
        }
    }

    /**
     * Returns the same object on every call for a name, so changes such as PageEndTask clearing
     * active persist until endSession clears the map.
     */
    public PageViewState getPageState(String pageName) {
        PageViewState state = pageStates.get(pageName);
        if (state == null) {
            state = new PageViewState();
            state.pageName = pageName;
            pageStates.put(pageName, state);
        }
        return state;
    }

    /** Marks how the session started: the first page's source and type. */
    public void sendPageView(Context context, long sessionStart, long now, int source, int type) {
        // Without an open session nothing is marked, and a second call overwrites the earlier
        // marker.
        JSONObject record = EventStore.INSTANCE.openSession;
        if (record == null) {
            return;
        }
        try {
            JSONObject marker = new JSONObject();
            marker.put("start", sessionStart);
            marker.put("t", now);
            marker.put("source", source);
            marker.put("type", type);
            record.put("marker", marker);
        } catch (JSONException ignored) {
        }
    }

    /** Adds a shown page to the open session and saves. */
    public void endPage(Context context, String page, String activity, long start, long end, String simpleName,
            String title, String className, boolean automatic, boolean fromApplication) {
        EventStore store = EventStore.INSTANCE;
        JSONObject record = store.openSession;
        if (record == null) {
            return;
        }
        try {
            JSONObject visit = new JSONObject();
            visit.put("page", page);
            visit.put("start", start);
            visit.put("end", end);
            // Start 1000 and end 4500 store a duration of 3500.
            visit.put("duration", end - start);
            visit.put("activity", activity);
            visit.put("title", title);
            visit.put("flag", automatic);
            // When the record has no "pages" array, this throws and the visit is lost; the save
            // below still runs.
            record.getJSONArray("pages").put(visit);
        } catch (JSONException ignored) {
        }
        // Saved after every page, so the stored record always includes the latest visit.
        store.save(context);
    }

    /** Closes the open session into the finished ones; end -1 means at the last page's end. */
    public void endSession(Context context, long end, boolean fromApplication, boolean force, int reason) {
        EventStore store = EventStore.INSTANCE;
        JSONObject record = store.openSession;
        if (record != null) {
            ArrayList<PendingEvent> visits = new ArrayList<>();
            try {
                // An end of -1 resolves to lastEndTime, or to the current time when no page has
                // ended.
                record.put("end", end == -1L ? (lastEndTime > 0 ? lastEndTime : System.currentTimeMillis()) : end);
                JSONArray pages = record.getJSONArray("pages");
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.getJSONObject(i);
                    // The stored flag is inverted, so a visit recorded with automatic false
                    // becomes a user PendingEvent.
                    visits.add(new PendingEvent(page.getString("page"), page.getLong("start"), page.getLong("end"), !page.getBoolean("flag")));
                }
            } catch (JSONException ignored) {
            }
            // A JSON error above still files the record, with the visits read before the error.
            store.sessions.put(record);
            store.openSession = null;
            store.save(context);
            // Posted to StatCore's handler only after the store is saved, and only when a record
            // was open.
            StatCore.getInstance().handler.post(new EventCacheUploader(store, context, visits));
        }
        // The in-memory state resets even when no record was open, so a second call only clears
        // again.
        sessionStart = 0;
        session.sessionId = 0;
        sessionStarted = false;
        lastEndTime = 0;
        ended = true;
        pageStates.clear();
        resumeState = new PageViewState();
        pauseState = new PageViewState();
    }
}
