package app.stat;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public final class CallbackManager {
    public static final CallbackManager INSTANCE = new CallbackManager();

    public final List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
    public boolean registered;
    public ActivityLifecycleListener lifecycleListener;

    public void addCallback(Application.ActivityLifecycleCallbacks callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }
}
