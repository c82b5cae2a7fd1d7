package app.stat;

import android.content.Context;

public final class CrashReporter {
    public static final CrashReporter INSTANCE = new CrashReporter();

    public Context context;
    public boolean started;
}
