package app.stat;

import android.content.Context;

public final class ConsentManager {
    private static final ConsentManager INSTANCE = new ConsentManager();

    public static boolean awaitingConsent;

    /** When true the cleanup task unregisters the lifecycle callbacks instead of ending sessions. */
    public boolean enabled;

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    /** The stored consent id, or "" when there is none. */
    public String getConsentId(Context context) {
        try {
            return context.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE).getString("consent_id", "");
        } catch (RuntimeException e) {
            return "";
        }
    }
}
