package app.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every activity callback to the manager's callbacks, in their order.
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    public final CallbackManager manager;

    private interface Call {
        void on(Application.ActivityLifecycleCallbacks callback);
    }

    public ActivityLifecycleListener(CallbackManager manager) {
        this.manager = manager;
    }

    private void forEach(Call call) {
        List<Application.ActivityLifecycleCallbacks> callbacks;
        synchronized (manager.callbacks) {
            callbacks = new ArrayList<>(manager.callbacks);
        }
        for (Application.ActivityLifecycleCallbacks callback : callbacks) {
            call.on(callback);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        forEach(c -> c.onActivityCreated(activity, savedInstanceState));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        forEach(c -> c.onActivityStarted(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        forEach(c -> c.onActivityResumed(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forEach(c -> c.onActivityPaused(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forEach(c -> c.onActivityStopped(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        forEach(c -> c.onActivitySaveInstanceState(activity, outState));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forEach(c -> c.onActivityDestroyed(activity));
    }
}
