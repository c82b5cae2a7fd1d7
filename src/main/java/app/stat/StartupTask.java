/*
 * Runs once on the SDK's thread. It initializes the core and refreshes the session at startTime,
 * then stores the OAID when a reflective getter exists. Finally it either sends now or schedules
 * repeated sends.
 */
package app.stat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Starts the SDK on its thread: modules, session, the device's OAID, and sending by the stored
 * rule (0 at start, 1 once a day, 2 every "timeinterval" hours).
 */
public final class StartupTask implements Runnable {
    public final StatCore core;
    public final Context context;
    public final long startTime;
    public final boolean fromApplication;

    public StartupTask(StatCore core, Context context, long startTime, boolean fromApplication) {
        this.core = core;
        this.context = context;
        this.startTime = startTime;
        this.fromApplication = fromApplication;
    }

    @Override
    public void run() {
        core.initialize(context);
        core.pageTracker.refreshSession(context, startTime, false);
        // Without a getter the OAID step is skipped, and any failure is only logged, so sending
        // still follows.
        if (OaidHelper.getOaidMethod != null) {
            try {
                NamedValue value = new NamedValue();
                value.name = (String) OaidHelper.getOaidMethod.invoke(OaidHelper.oaidProvider, context);
                new OaidStorage(context).saveOaid(value.getOAID());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE);
        int sendLogtype = prefs.getInt("sendLogtype", 0);
        // Rule 0 sends once and returns; no repeat is scheduled.
        if (sendLogtype == 0) {
            StatSender.send(context);
            return;
        }
        // Example: rule 1 gives 24 × 3600000 = 86400000 ms, and rule 2 with timeinterval 6 gives
        // 21600000 ms. The long literal keeps the product from overflowing int.
        final long interval = (sendLogtype == 1 ? 24 : prefs.getInt("timeinterval", 24)) * 3600000L;
        core.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatSender.send(context);
                // Reposts itself, so sends repeat every interval on the same handler.
                core.handler.postDelayed(this, interval);
            }
        }, interval);
    }
}
