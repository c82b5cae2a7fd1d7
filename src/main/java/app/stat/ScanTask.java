/*
 * A self-rescheduling Runnable on the crawler's handler: each run scans once and posts itself
 * again 1000 ms later.
 */
package app.stat;

import android.app.Activity;

/**
 * One exposure scan of the current activity's lists, repeated every second while it is resumed.
 */
public final class ScanTask implements Runnable {
    public final FeedCrawler crawler;

    public ScanTask(FeedCrawler crawler) {
        this.crawler = crawler;
    }

    @Override
    public void run() {
        Activity activity = crawler.activityRef == null ? null : crawler.activityRef.get();
        // Returning without reposting ends the chain; resuming needs a new post of a ScanTask.
        if (activity == null || crawler.isStopped()) {
            return;
        }
        crawler.recordVisibleEvents(activity, System.currentTimeMillis());
        crawler.handler.postDelayed(this, 1000L);
    }
}
