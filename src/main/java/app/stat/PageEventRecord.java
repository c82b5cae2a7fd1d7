/*
 * A mutable record of one list item's exposure, plus the key function that decides when two
 * sightings are the same item.
 */
package app.stat;

import org.json.JSONArray;

/**
 * How long one list item was seen: from startTime to endTime, last seen at refreshTime.
 */
public final class PageEventRecord {
    public final String elementId;
    public final String pageName;
    public final JSONArray slots;
    public final String title;
    public final String content;
    public final String elementPath;
    public final String eventPath;
    public final boolean isLocal;
    public final long startTime;
    /**
     * refreshTime, endTime and duration stay writable so later scans can extend the same record;
     * the identity fields are fixed.
     */
    public long refreshTime;
    public long endTime;
    public String duration;
    public final JSONArray historyTitles;
    /**
     * The constructor does not set index, counter or ps, so every record starts with 0, 1 and an
     * empty string.
     */
    public int index = 0;
    public int counter = 1;
    public String ps = "";

    public PageEventRecord(String elementId, String pageName, JSONArray slots, String title, String content,
            String elementPath, String eventPath, boolean isLocal, long startTime, long refreshTime, long endTime,
            String duration, JSONArray historyTitles) {
        this.elementId = elementId;
        this.pageName = pageName;
        this.slots = slots;
        this.title = title;
        this.content = content;
        this.elementPath = elementPath;
        this.eventPath = eventPath;
        this.isLocal = isLocal;
        this.startTime = startTime;
        this.refreshTime = refreshTime;
        this.endTime = endTime;
        this.duration = duration;
        this.historyTitles = historyTitles;
    }

    /** The fields that make two records the same item, joined. */
    public static String buildKey(String elementId, String pageName, JSONArray slots, String title, String elementPath,
            String eventPath, boolean isLocal) {
        // Null slots become an empty part, while other nulls turn into "null" through string
        // concatenation. For example, ("a","P",null,"T","/x","/y",true) gives a|P||T|/x|/y|true. A
        // change to any field, even isLocal, gives a different key.
        return elementId + "|" + pageName + "|" + (slots == null ? "" : slots.toString()) + "|" + title + "|"
                + elementPath + "|" + eventPath + "|" + isLocal;
    }
}
