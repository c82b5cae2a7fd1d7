package app.stat;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Stores an uncaught exception with the statistics, then hands it to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final CrashHandler INSTANCE = new CrashHandler();

    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            JSONObject crash = new JSONObject();
            crash.put("t", System.currentTimeMillis());
            crash.put("stack", stack.toString());
            EventStore store = EventStore.INSTANCE;
            store.load(context);
            store.crashes.put(crash);
            store.save(context);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }
}
