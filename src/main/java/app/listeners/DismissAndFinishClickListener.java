/*
 * Handles a click on the welcome screen by closing the shared static privacy dialog and finishing
 * the activity, without starting any other screen.
 */
package app.listeners;

import android.view.View;

import com.example.magictools.WelcomeActivity;

public final class DismissAndFinishClickListener implements View.OnClickListener {
    public final WelcomeActivity activity;

    public DismissAndFinishClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WelcomeActivity.privacyDialog.dismiss();
        activity.finish();
    }
}
