package app.stat;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SDK has recorded and not yet sent, with the alias tables its records use, kept in one
 * JSON file in the app's files folder (stat_store.json) and loaded on first use.
 */
public final class EventStore {
    public static final EventStore INSTANCE = new EventStore();
    static final String FILE = "stat_store.json";
    /** A batch is sent once the stored text would pass this size. */
    static final int MAX_BYTES = 50 * 1024;
    /** The array names of the stored file, in the order they are sent. */
    static final String[] ARRAYS = {"sessions", "events", "pageEvents", "pendingEvents", "crashes", "snapshots"};

    public JSONArray sessions = new JSONArray();
    public JSONArray events = new JSONArray();
    public JSONArray pageEvents = new JSONArray();
    public JSONArray pendingEvents = new JSONArray();
    public JSONArray crashes = new JSONArray();
    public JSONArray snapshots = new JSONArray();
    /** The open session's record, or null. */
    public JSONObject openSession;
    private boolean loaded;

    public synchronized JSONArray array(String name) {
        switch (name) {
            case "sessions": return sessions;
            case "events": return events;
            case "pageEvents": return pageEvents;
            case "pendingEvents": return pendingEvents;
            case "crashes": return crashes;
            default: return snapshots;
        }
    }

    /** Reads the file once; what was recorded before that stays after what was stored. */
    public synchronized void load(Context context) {
        if (loaded || context == null) {
            return;
        }
        loaded = true;
        File file = new File(context.getFilesDir(), FILE);
        if (!file.isFile()) {
            return;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            JSONObject stored = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (String name : ARRAYS) {
                JSONArray merged = stored.optJSONArray(name) == null ? new JSONArray() : stored.optJSONArray(name);
                JSONArray current = array(name);
                for (int i = 0; i < current.length(); i++) {
                    merged.put(current.get(i));
                }
                setArray(name, merged);
            }
            if (openSession == null) {
                openSession = stored.optJSONObject("open");
            }
            JSONObject aliases = stored.optJSONObject("aliases");
            if (aliases != null) {
                KeyAliasMap.INSTANCE.restore(aliases);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    synchronized void setArray(String name, JSONArray value) {
        switch (name) {
            case "sessions": sessions = value; break;
            case "events": events = value; break;
            case "pageEvents": pageEvents = value; break;
            case "pendingEvents": pendingEvents = value; break;
            case "crashes": crashes = value; break;
            default: snapshots = value;
        }
    }

    public synchronized String toText() {
        JSONObject stored = new JSONObject();
        try {
            for (String name : ARRAYS) {
                stored.put(name, array(name));
            }
            stored.put("open", openSession);
            stored.put("aliases", KeyAliasMap.INSTANCE.tables());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return stored.toString();
    }

    /** Writes the store; a new file replaces the old one whole, so a reader never sees half of it. */
    public synchronized void save(Context context) {
        if (context == null) {
            return;
        }
        load(context);
        File file = new File(context.getFilesDir(), FILE);
        File next = new File(context.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(toText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ErrorLogger.log(e);
            return;
        }
        if (!next.renameTo(file)) {
            ErrorLogger.log(new IOException("cannot replace " + file));
        }
    }

    /** Whether adding text would make the stored batch too large. */
    public synchronized boolean shouldFlush(String text) {
        return toText().length() + (text == null ? 0 : text.length()) > MAX_BYTES;
    }

    /** Saves, then sends what is stored. */
    public void flush(Context context) {
        save(context);
        StatSender.send(context);
    }

    public static boolean isSameEvent(JSONObject stored, JSONObject event) {
        String sign = stored.optString("sign");
        return !sign.isEmpty() && sign.equals(event.optString("sign"));
    }

    /** Adds the event's count and duration to the stored one. */
    public static void mergeEvent(JSONObject stored, JSONObject event) {
        try {
            stored.put("c", stored.optLong("c") + event.optLong("c"));
            stored.put("d", String.valueOf(stored.optLong("d") + event.optLong("d")));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
