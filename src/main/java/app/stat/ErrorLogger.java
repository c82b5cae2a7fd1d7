package app.stat;

import android.util.Log;

/**
 * Logs a failure the SDK carries on after; also the base of the tagging helpers.
 */
public class ErrorLogger {

    public static void log(Throwable t) {
        Log.w("ErrorLogger", t);
    }
}
