/*
 * Delayed task for the welcome screen that starts MainActivity and finishes the welcome activity;
 * a manual click cancels it through the activity's handler.
 */
package app.listeners;

import android.content.Intent;

import com.example.magictools.MainActivity;
import com.example.magictools.WelcomeActivity;

public final class OpenMainRunnable implements Runnable {
    public final WelcomeActivity activity;

    public OpenMainRunnable(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
