package app.stat;

import android.app.Activity;
import android.content.Context;

/**
 * What the screens call: named pages (fragments), activity pages and the start check.
 */
public final class ActivityTracker {

    public static void pageStart(Context context, String pageName) {
        StatCore.getInstance().onPageView(context, pageName);
    }

    public static void pageEnd(Context context, String pageName) {
        StatCore.getInstance().onPageEnd(context, pageName, false);
    }

    public static void onActivityResume(Activity activity) {
        StatCore.getInstance().onPageStateChange(activity, false);
    }

    /** StatCore.onActivityResume ends the activity's page. */
    public static void onActivityPause(Activity activity) {
        StatCore.getInstance().onActivityResume(activity, false);
    }

    public static boolean isInitialized(Context context) {
        return StatCore.instance != null && StatCore.instance.initialized;
    }

    private ActivityTracker() {
    }
}
