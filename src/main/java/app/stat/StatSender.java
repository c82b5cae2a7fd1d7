/*
 * Snapshots every EventStore array and the alias tables under the store's lock, adds a device
 * header, encrypts the payload and POSTs the bytes. The lock is not held during the network call.
 * After a 2xx reply it removes, per array, only as many leading items as were sent, then saves.
 * Any earlier failure returns false and leaves the store as it was.
 */
package app.stat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends what the SDK has stored, with the alias tables its records use, to the statistics
 * receiver, encrypted, and drops what the receiver confirms (2xx); the tables are cleared once no
 * record is left. Runs on the StatCore thread.
 */
public final class StatSender {
    /** Where statistics go; null means the app server's /statistics. */
    public static String receiverUrl;

    public static String receiver() {
        // receiverUrl wins when set; otherwise the path is appended to AppState.BASE_URL.
        return receiverUrl != null ? receiverUrl : state.AppState.BASE_URL + "/statistics";
    }

    /** Whether it sent and the receiver confirmed. */
    public static boolean send(Context context) {
        if (context == null) {
            return false;
        }
        // With onlywifi set and no connected Wi-Fi network, nothing is built or sent.
        if (context.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE).getBoolean("onlywifi", false) && !onWifi(context)) {
            return false;
        }
        EventStore store = EventStore.INSTANCE;
        // Per-array counts of what is sent, needed later to remove exactly those items.
        int[] counts = new int[EventStore.ARRAYS.length];
        byte[] body;
        try {
            JSONObject payload = new JSONObject();
            synchronized (store) {
                store.load(context);
                for (int i = 0; i < counts.length; i++) {
                    JSONArray items = store.array(EventStore.ARRAYS[i]);
                    counts[i] = items.length();
                    // Copied through toString, so items added after this point are not in the
                    // payload.
                    payload.put(EventStore.ARRAYS[i], new JSONArray(items.toString()));
                }
                // Read inside the same lock, so the tables match the records copied.
                payload.put("aliases", KeyAliasMap.INSTANCE.tables());
            }
            JSONObject header = new JSONObject();
            header.put("appKey", AppInitState.getInstance().getAppKey(context));
            // Empty when no OAID has been stored under api_oaid.
            header.put("oaid", context.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE).getString("api_oaid", ""));
            header.put("versionName", versionName(context));
            header.put("sdkInt", Build.VERSION.SDK_INT);
            header.put("model", Build.MODEL);
            header.put("time", System.currentTimeMillis());
            payload.put("header", header);
            body = new GifFrameDecoder(1, 0).encrypt(payload.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        int status;
        try {
            // Both timeouts are 10000 ms; an I/O error or timeout is logged and returns false with
            // nothing removed.
            HttpURLConnection connection = (HttpURLConnection) new URL(receiver()).openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        // A non-2xx reply, such as 500 or 304, leaves every record for the next send.
        if (status < 200 || status >= 300) {
            return false;
        }
        synchronized (store) {
            // what was recorded while sending stays for the next time, and so do the aliases it uses
            int left = 0;
            for (int i = 0; i < counts.length; i++) {
                JSONArray items = store.array(EventStore.ARRAYS[i]);
                // Removes from the front, relying on new items being appended at the end. For
                // example, if 3 were sent and 2 added meanwhile, the 2 remain, left becomes 2, and
                // the aliases stay.
                for (int n = 0; n < counts[i]; n++) {
                    items.remove(0);
                }
                left += items.length();
            }
            if (left == 0) {
                // Alias types 0, 1 and 2 are cleared only when every array is empty.
                KeyAliasMap.INSTANCE.clearType(0);
                KeyAliasMap.INSTANCE.clearType(1);
                KeyAliasMap.INSTANCE.clearType(2);
            }
            store.save(context);
        }
        return true;
    }

    private static boolean onWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only for a connected network of Wi-Fi type; no service or no active network counts
        // as not on Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty versionName rather than failing the send.
            return "";
        }
    }

    private StatSender() {
    }
}
