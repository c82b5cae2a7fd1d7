/*
 * Holds the open session's id and builds custom-event JSON objects with short keys, appending them
 * to an event array.
 */
package app.stat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The id of the open session, and how its events are written.
 */
public final class SessionStore {
    /** The session's start time; 0 while no session is open. */
    public long sessionId;

    /** One custom event; "t" is the time it is built. Null values are left out. */
    public static JSONObject buildEvent(long sessionId, String tag, String eventId, String label, int accountType,
            long duration, long startTime, Object position, Object extra, String page, String pageTag, String accountId,
            int eventType, Map extras, String attrs, String details, boolean deferred, JSONObject extraJson,
            String pageNote, JSONArray extraArray) {
        JSONObject event = new JSONObject();
        // A JSONException stops the filling, so the event keeps only the keys put before it.
        try {
            event.put("ss", sessionId);
            event.put("tg", tag);
            event.put("i", eventId);
            event.put("l", label);
            event.put("at", accountType);
            event.put("d", duration);
            event.put("s", startTime);
            event.put("ps", position);
            event.put("ex", extra);
            event.put("p", page);
            event.put("pt", pageTag);
            event.put("ac", accountId);
            event.put("h", eventType);
            // The map is copied into a new JSONObject, so later changes to extras do not reach the
            // event.
            event.put("a", extras == null ? null : new JSONObject(extras));
            event.put("v", attrs);
            event.put("dp", details);
            // deferred is stored as 1 or 0, and "c" is always 1; primitive fields such as at, d
            // and h are always present.
            event.put("df", deferred ? 1 : 0);
            event.put("x", extraJson);
            event.put("pn", pageNote);
            event.put("xa", extraArray);
            event.put("c", 1);
            event.put("t", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        return event;
    }

    /**
     * Appends without copying or checks, so duplicates are kept.
     */
    public static void addEvent(JSONArray events, JSONObject event) {
        events.put(event);
    }
}
