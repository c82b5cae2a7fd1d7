/*
 * Opens OtherInfoActivity with a fixed page address in the url extra, built from the application
 * context; the welcome activity is not finished.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.example.magictools.OtherInfoActivity;
import com.example.magictools.WelcomeActivity;

public final class UserInfoClickListener implements View.OnClickListener {
    public final WelcomeActivity activity;

    public UserInfoClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("url", "https://www.app-site.example/userinfo");
        intent.setClass(activity.getApplicationContext(), OtherInfoActivity.class);
        activity.startActivity(intent);
    }
}
