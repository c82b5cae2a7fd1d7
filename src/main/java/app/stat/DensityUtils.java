package app.stat;

import android.app.Activity;

public final class DensityUtils {

    public static int toDp(Activity activity, int px) {
        return Math.round(px / activity.getResources().getDisplayMetrics().density);
    }

    private DensityUtils() {
    }
}
