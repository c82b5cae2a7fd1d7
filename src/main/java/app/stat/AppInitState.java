package app.stat;

import android.content.Context;

public final class AppInitState {
    private static final AppInitState INSTANCE = new AppInitState();

    /** While false the SDK starts with the app. */
    public boolean consentReady;

    public static AppInitState getInstance() {
        return INSTANCE;
    }

    /** The app key from the manifest's stat_app_key meta-data; empty means no statistics. */
    public String getAppKey(Context context) {
        return ConfigReader.readValue(context, "stat_app_key");
    }
}
