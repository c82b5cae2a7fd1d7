/*
 * Turns a list of page event records into compact JSON events and folds them into the store's page
 * event array. Each record's page name and event path are swapped for short aliases from
 * KeyAliasMap, its element path is normalized, and a signature key is built from its identifying
 * fields. Records with an empty signature or a JSON failure are dropped. If the new batch makes
 * the store ask for a flush, the flush happens first; then each event is merged into an equal
 * stored event or appended, and the store is saved.
 */
package app.stat;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventBatchSaver implements Runnable {
    public final Context context;
    /**
     * Each element must be a PageEventRecord, or the cast in run throws.
     */
    public final ArrayList records;
    public final EventStore store;

    public EventBatchSaver(EventStore store, Context context, ArrayList records) {
        super();
        this.store = store;
        this.context = context;
        this.records = records;
    }

    @Override
    public void run() {
        // Nothing runs, not even the save, when the context is null or the list is null or empty.
        if (context != null) {
            if (records != null && records.size() != 0) {
                JSONArray array = new JSONArray();
                for (Object obj : records) {
                    PageEventRecord pageEventRecord = (PageEventRecord)obj;
                    KeyAliasMap keyAliasMap = KeyAliasMap.INSTANCE;
                    // Keys are looked up with kind 1 for the page name and kind 2 for the event
                    // path.
                    String eventAlias = keyAliasMap.getKey(1, pageEventRecord.pageName);
                    String nameAlias = keyAliasMap.getKey(2, pageEventRecord.eventPath);
                    String path = pageEventRecord.elementPath;
                    String normalizedPath = ViewUtils.normalizePath(path);
                    String sign = PageEventRecord.buildKey(pageEventRecord.elementId, pageEventRecord.pageName, pageEventRecord.slots, pageEventRecord.title, pageEventRecord.elementPath, pageEventRecord.eventPath, pageEventRecord.isLocal);
                    // An empty signature skips the record entirely, so events without an identity
                    // never reach the store or the matching below.
                    JSONObject json = TextUtils.isEmpty(sign) ? null : new JSONObject();
                    if (json != null) {
                        try {
                            json.put("id", pageEventRecord.elementId);
                            json.put("d", pageEventRecord.duration);
                            json.put("p", eventAlias);
                            json.put("path", normalizedPath);
                            JSONArray slots = pageEventRecord.slots;
                            Object slotsValue = "";
                            // A null or empty slots array is written as an empty string rather
                            // than an array, e.g. slots [] gives "v5": "".
                            if (slots != null && slots.length() != 0) {
                                slotsValue = slots;
                            }
                            json.put("v5", slotsValue);
                            json.put("title", pageEventRecord.title);
                            json.put("content", pageEventRecord.content);
                            json.put("index", pageEventRecord.index);
                            json.put("n", nameAlias);
                            json.put("user", (pageEventRecord.isLocal ? 1 : 0));
                            json.put("c", pageEventRecord.counter);
                            json.put("t", pageEventRecord.startTime);
                            json.put("ps", pageEventRecord.ps);
                            json.put("sign", sign);
                        }
                        catch(Exception ignored) {
                            // Any failed put drops the whole record rather than keeping a partial
                            // event.
                            json = null;
                        }
                    }
                    if (json != null) {
                        array.put(json);
                    }
                }
                // Skipped when the store has no page events or every record was dropped, but
                // save below still runs.
                if (store.pageEvents != null && array.length() != 0) {
                    // The size check sees the serialized new batch, so the flush decision is made
                    // before anything is merged.
                    boolean overflow = store.shouldFlush(array.toString());
                    if (overflow) {
                        store.flush(context);
                    }
                    // Merged after a flush of a full batch, so they start the next one.
                    JSONArray stored = store.pageEvents;
                    if (stored != null) {
                        // An exception ends the merge loop; events merged so far stay, later ones
                        // are lost, and the save still runs.
                        try {
                            for(int index = 0; index < array.length(); ++index) {
                                JSONObject event = array.getJSONObject(index);
                                if (event != null && event.length() != 0) {
                                    // Merges into an equal stored event, else appends
                                    JSONObject match = null;
                                    for(int storedIndex = 0; storedIndex < stored.length(); ++storedIndex) {
                                        JSONObject candidate = stored.getJSONObject(storedIndex);
                                        // Only the first matching stored event receives the merge,
                                        // and empty stored objects are never matched.
                                        if (candidate != null && candidate.length() != 0 && EventStore.isSameEvent(candidate, event)) {
                                            match = candidate;
                                            break;
                                        }
                                    }
                                    if (match == null) {
                                        stored.put(event);
                                    }
                                    else {
                                        EventStore.mergeEvent(match, event);
                                    }
                                }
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
