/*
 * Opens the main screen from the welcome screen and finishes it. It then removes the pending
 * auto-open runnable from the handler, so the delayed OpenMainRunnable does not start MainActivity
 * a second time.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.example.magictools.MainActivity;
import com.example.magictools.WelcomeActivity;

public final class OpenMainClickListener implements View.OnClickListener {
    public final WelcomeActivity activity;

    public OpenMainClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
        OpenMainRunnable pending = activity.autoOpenRunnable;
        if (pending != null) {
            activity.handler.removeCallbacks(pending);
        }
    }
}
