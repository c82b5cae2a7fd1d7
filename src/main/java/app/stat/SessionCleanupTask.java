/*
 * Runs one cleanup pass over StatCore state. When ConsentManager's enabled flag is false, it ends
 * the page session once it has lasted past its timeout. Otherwise it clears all lifecycle
 * callbacks and unregisters the lifecycle listener from the application.
 */
package app.stat;

import android.app.Application;
import android.content.Context;

public final class SessionCleanupTask implements Runnable {
    public final StatCore statCore;
    public final Context context;

    public SessionCleanupTask(StatCore core, Context ctx) {
        this.statCore = core;
        this.context = ctx;
    }

    @Override
    public final void run() {
        try {
            if (!ConsentManager.getInstance().enabled) {
                PageViewSession pageTracker = statCore.pageTracker;
                long now = System.currentTimeMillis();
                // A sessionStart of zero or less means no session is open, so nothing is ended.
                if (pageTracker.sessionStart > 0L) {
                    long duration = now - pageTracker.sessionStart;
                    // A non-positive timeout is replaced with 30000 and written back, so later
                    // runs reuse it. With sessionStart 10000 and now 45000, the gap of 35000
                    // exceeds it and the session ends.
                    if (pageTracker.sessionTimeout <= 0) {
                        pageTracker.sessionTimeout = 30000;
                    }
                    if (duration > pageTracker.sessionTimeout) {
                        pageTracker.endSession(context, -1L, false, false, 0);
                    }
                }
            } else {
                CallbackManager manager = CallbackManager.INSTANCE;
                synchronized (manager.callbacks) {
                    manager.callbacks.clear();
                }
                try {
                    // The unregister failure is caught on its own, so the callback list is cleared
                    // even if unregistering throws.
                    Application application = (Application) context.getApplicationContext();
                    application.unregisterActivityLifecycleCallbacks(manager.lifecycleListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Failures are printed and swallowed so that exceptions do not escape run.
            ex.printStackTrace();
        }
    }
}
