/*
 * Converts pending events into JSON with an aliased name, start, end and a 0/1 user flag, and
 * appends them to the store's pending event array. The batch is serialized once to ask the store
 * whether to flush first. Unlike page events, no matching is done, so repeated events are all
 * kept. It does nothing for a null context or an empty list, and otherwise ends by saving the
 * store.
 */
package app.stat;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventCacheUploader implements Runnable {
    public final Context context;
    /**
     * Each element must be a PendingEvent, or the cast in run throws.
     */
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
        if (context != null) {
            if (events != null && events.size() != 0) {
                JSONArray array = new JSONArray();
                for (Object obj : events) {
                    PendingEvent pendingEvent = (PendingEvent)obj;
                    String alias = KeyAliasMap.INSTANCE.getKey(2, pendingEvent.name);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("name", alias);
                        json.put("s", pendingEvent.start);
                        json.put("e", pendingEvent.end);
                        json.put("user", (pendingEvent.user ? 1 : 0));
                    }
                    catch(Exception ignored) {
                        // A failed put drops only that event.
                        json = null;
                    }
                    if (json != null) {
                        array.put(json);
                    }
                }
                // Skipped when the store has no pending array or every event was dropped, but
                // save below still runs.
                if (store.pendingEvents != null && array.length() != 0) {
                    boolean overflow = store.shouldFlush(array.toString());
                    if (overflow) {
                        store.flush(context);
                    }
                    // Appended after a flush of a full batch, so they start the next one.
                    JSONArray pending = store.pendingEvents;
                    if (pending != null) {
                        // A failure stops the appends midway; earlier events stay appended and the
                        // save still runs.
                        try {
                            for(int index = 0; index < array.length(); ++index) {
                                pending.put(array.getJSONObject(index));
                            }
                        }
                        catch(Exception ignored) {
                        }
                    }
                }
                store.save(context);
            }
        }
    }
}
