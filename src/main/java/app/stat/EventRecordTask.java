package app.stat;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;

/**
 * Records one custom event in the open session.
 */
public final class EventRecordTask implements Runnable {
    public final StatCore core;
    public final String eventId;
    public final Context context;
    public final long duration;
    public final Map attributes;
    public final JSONArray dataArray;
    public final JSONArray detailArray;
    public final String pageName;
    public final String pageTag;
    public final String label;
    public final boolean includeDetail;

    public EventRecordTask(StatCore core, String eventId, Context context, long duration, Map attributes,
            JSONArray dataArray, JSONArray detailArray, String pageName, String pageTag, String label, boolean includeDetail) {
        this.core = core;
        this.eventId = eventId;
        this.context = context;
        this.duration = duration;
        this.attributes = attributes;
        this.dataArray = dataArray;
        this.detailArray = detailArray;
        this.pageName = pageName;
        this.pageTag = pageTag;
        this.label = label;
        this.includeDetail = includeDetail;
    }

    @Override
    public void run() {
        core.pageTracker.refreshSession(context, System.currentTimeMillis(), false);
        new EventUploadTask(EventStore.INSTANCE, context, eventId, label, duration, pageName, dataArray, pageTag,
                detailArray, null, attributes, includeDetail, null, null, null).run();
    }
}
