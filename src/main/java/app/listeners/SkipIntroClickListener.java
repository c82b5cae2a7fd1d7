/*
 * Closes the shared privacy dialog, stores false under the isfer preference, then opens the main
 * screen and finishes the welcome activity.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.example.magictools.MainActivity;
import com.example.magictools.WelcomeActivity;

public final class SkipIntroClickListener implements View.OnClickListener {
    public final WelcomeActivity activity;

    public SkipIntroClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WelcomeActivity.privacyDialog.dismiss();
        activity.editor.putBoolean("isfer", false);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a read on the next screen already sees the new value.
        activity.editor.apply();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
