/*
 * Closes the current page view for an activity when run, timing it up to the moment of the run. It
 * reads the activity's class names and title and picks the resume or pause state of the tracker's
 * shared session. Only if that state is active does it report the page end, mark the state
 * inactive and record the end time.
 */
package app.stat;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class PageViewEndTask implements Runnable {
    public final Context appContext;
    public final WeakReference activityRef;
    public final boolean endingPage;
    public final StatCore tracker;

    public PageViewEndTask(StatCore tracker, WeakReference activityRef, boolean endingPage, Context appContext) {
        super();
        this.tracker = tracker;
        this.activityRef = activityRef;
        this.endingPage = endingPage;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        // The activity is weakly held, so a collected one ends the run with nothing recorded.
        Activity activity = (Activity)this.activityRef.get();
        if (activity == null) {
            return;
        }
        String className = activity.getClass().getName();
        String simpleName = activity.getClass().getSimpleName();
        CharSequence title = activity.getTitle();
        String titleText = title != null ? title.toString() : "";
        long now = System.currentTimeMillis();
        PageViewSession session = this.tracker.pageTracker;
        // Cleared even when the chosen state is inactive and nothing is reported.
        session.ended = false;
        PageViewSession.PageViewState state = endingPage ? session.resumeState : session.pauseState;
        if (state.active) {
            session.endPage(appContext, state.pageName, className, state.timestamp, now, simpleName, titleText, className, endingPage, false);
            state.active = false;
            session.lastEndTime = now;
        }
    }
}
