/*
 * Builds one tracking event on a worker thread and appends it to the event store. run drops the
 * event when the current session id is not positive. Otherwise it encodes the attribute array,
 * builds a readable path from the detail array, and maps the page name and tag through the alias
 * map. It then builds the JSON event, lets the store flush first if the serialized event calls for
 * it, appends the event and saves the store.
 */
package app.stat;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventUploadTask implements Runnable {
    public final EventStore store;
    public final Context context;
    public final String tag;
    public final String eventId;
    public final String eventLabel;
    public final int accountType;
    public final long duration;
    public final String pageName;
    public final JSONArray dataArray;
    public final String pageTag;
    public final JSONArray detailArray;
    public final String accountId;
    public final Map extras;
    public final boolean deferred;
    public final JSONObject extraJson;
    public final String pageNote;
    public final JSONArray extraArray;

    public EventUploadTask(EventStore store, Context context, String eventId, String eventLabel,
            long duration, String pageName, JSONArray dataArray, String pageTag,
            JSONArray detailArray, String accountId, Map extras, boolean deferred,
            JSONObject extraJson, String pageNote, JSONArray extraArray) {
        this.store = store;
        this.context = context;
        // tag and accountType are fixed here, not taken from the caller, so every event from this
        // task has an empty tag and account type 1.
        this.tag = "";
        this.eventId = eventId;
        this.eventLabel = eventLabel;
        this.accountType = 1;
        this.duration = duration;
        this.pageName = pageName;
        this.dataArray = dataArray;
        this.pageTag = pageTag;
        this.detailArray = detailArray;
        this.accountId = accountId;
        this.extras = extras;
        this.deferred = deferred;
        this.extraJson = extraJson;
        this.pageNote = pageNote;
        this.extraArray = extraArray;
    }

    @Override
    public final void run() {
        long sessionId = StatCore.getInstance().pageTracker.session.sessionId;
        // Events that arrive before a session exists (id zero or negative) are discarded, not
        // queued.
        if (sessionId <= 0L) {
            return;
        }
        String encodedAttrs = ViewUtils.encodeArray(dataArray);
        String encodedDetails = "";
        JSONArray details = detailArray;
        // Each detail entry becomes one path segment. For entries {p:A, i:2} and {p:B, i:0, d:x},
        // where the page ids resolve to names N and M, the result is "/N[2]/M[0]#x".
        if (details != null && details.length() != 0) {
            StringBuilder sb = new StringBuilder();
            // Any malformed entry discards the whole detail path
            try {
                for (int i = 0; i < details.length(); i++) {
                    JSONObject item = (JSONObject) details.get(i);
                    String pageId = item.getString("p");
                    // The registry name wins and the alias map (kind 0) is the fallback; an id
                    // found in neither gives an empty name segment such as "/[2]".
                    String name = PageNameRegistry.registry.names.get(pageId);
                    if (TextUtils.isEmpty(name)) {
                        name = KeyAliasMap.INSTANCE.getKey(0, pageId);
                    }
                    if (name == null) {
                        name = "";
                    }
                    String index = item.getString("i");
                    sb.append("/").append(name).append("[").append(index).append("]");
                    String desc = item.optString("d");
                    if (!TextUtils.isEmpty(desc)) {
                        sb.append("#" + desc);
                    }
                }
                encodedDetails = sb.toString();
            } catch (Exception ignored) {
            }
        }
        KeyAliasMap aliasMap = KeyAliasMap.INSTANCE;
        // Unmapped page names and tags are sent as empty strings rather than as the raw values.
        String pageMapped = aliasMap.getKey(1, pageName);
        if (pageMapped == null) {
            pageMapped = "";
        }
        String tagMapped = aliasMap.getKey(1, pageTag);
        if (tagMapped == null) {
            tagMapped = "";
        }
        JSONObject event = SessionStore.buildEvent(sessionId, tag, eventId, eventLabel, accountType, duration, 0L,
            null, null, pageMapped, tagMapped, accountId, 3, extras, encodedAttrs, encodedDetails,
            deferred, extraJson, pageNote, extraArray);
        String s = event.toString();
        // shouldFlush is asked about the serialized event before it is appended, so any flush
        // happens ahead of adding this event.
        if (store.shouldFlush(s)) {
            store.flush(context);
        }
        try {
            // np is set to empty after the flush check, so it is not part of the string
            // shouldFlush judged; StatCore's resume handler later fills np only on the newest
            // event while it is still empty.
            event.put("np", "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The store is saved after every single append.
        SessionStore.addEvent(store.events, event);
        store.save(context);
    }
}
