/*
 * Splash screen whose flow depends on the "isfer" flag in the "welcome" preferences. While that
 * flag is true, a non-cancelable privacy dialog is shown and skip is hidden. Otherwise a runnable
 * that opens the main screen is scheduled each time the screen starts and cancelled each time it
 * stops.
 */
package com.example.magictools;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.DismissAndFinishClickListener;
import app.listeners.OpenMainClickListener;
import app.listeners.OpenMainRunnable;
import app.listeners.PrivacyClickListener;
import app.listeners.SkipIntroClickListener;
import app.listeners.UserInfoClickListener;

/**
 * The splash screen. On the first run it asks the user to accept the privacy terms; later it opens
 * the main screen after a short delay while it shows, or at once on "skip".
 */
public class WelcomeActivity extends AppCompatActivity {
    public static final long SPLASH_DELAY_MS = 2000;
    public static Dialog privacyDialog;
    public SharedPreferences.Editor editor;
    public OpenMainRunnable autoOpenRunnable;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        SharedPreferences prefs = getSharedPreferences("welcome", MODE_PRIVATE);
        editor = prefs.edit();
        // A missing key counts as true, so a fresh install always sees the privacy dialog.
        if (prefs.getBoolean("isfer", true)) {
            privacyDialog = new Dialog(this);
            privacyDialog.setContentView(R.layout.dialog_privacy);
            privacyDialog.setCancelable(false);
            privacyDialog.findViewById(R.id.btn_agree).setOnClickListener(new SkipIntroClickListener(this));
            privacyDialog.findViewById(R.id.btn_disagree).setOnClickListener(new DismissAndFinishClickListener(this));
            privacyDialog.findViewById(R.id.tv_privacy_link).setOnClickListener(new PrivacyClickListener(this));
            privacyDialog.findViewById(R.id.tv_user_info_link).setOnClickListener(new UserInfoClickListener(this));
            privacyDialog.show();
            // The layout is set after show, so the dialog window spans the full width and its
            // height wraps the content.
            privacyDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            findViewById(R.id.tv_skip).setVisibility(View.GONE);
        } else {
            // Only this branch creates the runnable, so onStart schedules nothing while the
            // privacy flow is active.
            autoOpenRunnable = new OpenMainRunnable(this);
            findViewById(R.id.tv_skip).setOnClickListener(new OpenMainClickListener(this));
        }
    }

    /** The main screen opens after the delay while the splash shows. */
    @Override
    protected void onStart() {
        super.onStart();
        if (autoOpenRunnable != null) {
            // Each start posts a fresh 2-second delay, so coming back to the splash restarts the
            // countdown.
            handler.postDelayed(autoOpenRunnable, SPLASH_DELAY_MS);
        }
    }

    /** Leaving or closing the splash cancels its auto-open. */
    @Override
    protected void onStop() {
        super.onStop();
        // Passing null removes every pending callback of this handler, so leaving within the delay
        // never opens the main screen later.
        handler.removeCallbacksAndMessages(null);
    }
}
