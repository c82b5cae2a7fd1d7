/*
 * A Runnable that closes one named page in core.pageTracker, using the start time held in that
 * page's PageViewState.
 */
package app.stat;

import android.content.Context;

/**
 * Ends a named page: the shown time goes into the open session.
 */
public final class PageEndTask implements Runnable {
    public final StatCore core;
    public final String pageName;
    public final Context context;
    public final String activityName;
    public final long endTime;
    public final boolean flag;

    public PageEndTask(StatCore core, String pageName, Context context, String activityName, long endTime, boolean flag) {
        this.core = core;
        this.pageName = pageName;
        this.context = context;
        this.activityName = activityName;
        this.endTime = endTime;
        this.flag = flag;
    }

    @Override
    public void run() {
        PageViewSession session = core.pageTracker;
        PageViewSession.PageViewState state = session.getPageState(pageName);
        // A page not marked active (never started, or already ended) is skipped, so running this
        // twice adds only one visit.
        if (state.active) {
            session.endPage(context, pageName, activityName, state.timestamp, endTime, pageName, "", activityName, flag, false);
            state.active = false;
            // refreshSession reads this later: a start more than sessionTimeout after this end
            // closes the session first.
            session.lastEndTime = endTime;
        }
    }
}
