/*
 * Persists a non-empty OAID into a private SharedPreferences file under key api_oaid, and ignores
 * null or empty values.
 */
package app.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class OaidStorage implements OaidSaver {
    public final Context context;
    private static final String PREFS_FILE = "__Baidu_Stat_SDK_SendRem";

    public OaidStorage(Context context) {
        this.context = context;
    }

    @Override
    public final void saveOaid(String oaid) {
        if (TextUtils.isEmpty(oaid)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // commit writes synchronously, so the calling thread waits for the disk write.
        sp.edit().putString("api_oaid", oaid).commit();
    }

}
