package app.stat;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that serializes a batch of PendingEvent objects and hands them to the store. It does
 * nothing when the context is null or the list is null or empty.
 */
public final class EventCacheUploader implements Runnable {
    public final Context context;
    public final ArrayList events;
    public final EventStore store;

    public EventCacheUploader(EventStore store, Context context, ArrayList events) {
        super();
        this.store = store;
        this.context = context;
        this.events = events;
    }

    @Override
    public void run() {
        EventStore eventStore = this.store;
        Context context = this.context;
        if (context != null) {
            ArrayList list = this.events;
            if (list != null && list.size() != 0) {
                JSONArray array = new JSONArray();
                for (Object obj : list) {
                    // Every element must be a PendingEvent, or the cast throws out of run.
                    PendingEvent pendingEvent = (PendingEvent)obj;
                    String s = pendingEvent.name;
                    String alias = KeyAliasMap.INSTANCE.getKey(2, s);
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("name", alias);
                        jSONObject.put("s", pendingEvent.start);
                        jSONObject.put("e", pendingEvent.end);
                        jSONObject.put("user", (pendingEvent.user ? 1 : 0));
                    }
                    catch(Exception ignored) {
                        // An event whose fields fail to serialize is dropped instead of aborting
                        // the whole batch.
                        jSONObject = null;
                    }
                    if (jSONObject != null) {
                        array.put(jSONObject);
                    }
                }
                // Skipped when the store has no pending array or every event was dropped, but
                // save below still runs.
                if (eventStore.pendingEvents != null && array.length() != 0) {
                    boolean overflow = eventStore.shouldFlush(array.toString());
                    if (overflow) {
                        eventStore.flush(context);
                    }
                    // Appended after a flush of a full batch, so they start the next one.
                    JSONArray pending = eventStore.pendingEvents;
                    if (pending != null) {
                        try {
                            // A failure partway leaves the earlier events already appended.
                            for(int index = 0; index < array.length(); ++index) {
                                pending.put(array.getJSONObject(index));
                            }
                        }
                        catch(Exception ignored) {
                        }
                    }
                }
                eventStore.save(context);
            }
        }
    }
}
