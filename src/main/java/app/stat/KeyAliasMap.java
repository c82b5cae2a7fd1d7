/*
 * Maps original names to short aliases in three independent tables chosen by mode: 0, 2, and any
 * other value. Each alias is the lowercased first character plus a per-character counter. getKey
 * returns a cached alias or assigns the next one. toJson and tables export alias-to-name maps, and
 * restore reloads them and raises counters past the restored aliases. clearType resets one table
 * together with its counters.
 */
package app.stat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyAliasMap {
    public static final KeyAliasMap INSTANCE = new KeyAliasMap();
    public final HashMap<String, String> keyNames = new HashMap<String, String>();
    public final HashMap<Character, Integer> keyCounters = new HashMap<Character, Integer>();
    public final HashMap<String, String> valueNames = new HashMap<String, String>();
    public final HashMap<Character, Integer> valueCounters = new HashMap<Character, Integer>();
    public final HashMap<String, String> altKeyNames = new HashMap<String, String>();
    public final HashMap<Character, Integer> altKeyCounters = new HashMap<Character, Integer>();

    /**
     * Example: with no counter for 'n', "Name" becomes n0 and the counter stores 0; a later "note"
     * becomes n1. An empty name throws from charAt.
     */
    public static void assignKey(String origName, HashMap<Character, Integer> counters, HashMap<String, String> aliasMap) {
        Character firstChar = origName.charAt(0);
        Character lowerFirst = Character.toLowerCase(firstChar.charValue());
        Integer currentCounter = counters.get(lowerFirst);
        int nextIndex = 0;
        if (currentCounter != null) {
            nextIndex = currentCounter.intValue() + 1;
        }
        String alias = lowerFirst.toString() + nextIndex;
        counters.put(lowerFirst, nextIndex);
        aliasMap.put(origName, alias);
    }

    /**
     * Modes 0 and 2 pick their own tables, and every other mode, 1 included, uses the value table.
     * A null or empty name returns null and assigns nothing.
     */
    public final String getKey(int mode, String origName) {
        if (TextUtils.isEmpty(origName)) {
            return null;
        }
        HashMap<Character, Integer> counters;
        HashMap<String, String> map;
        if (mode == 0) {
            String cached = keyNames.get(origName);
            map = keyNames;
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
            counters = keyCounters;
        } else if (mode == 2) {
            String cached = altKeyNames.get(origName);
            map = altKeyNames;
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
            counters = altKeyCounters;
        } else {
            String cached = valueNames.get(origName);
            map = valueNames;
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
            counters = valueCounters;
        }
        assignKey(origName, counters, map);
        return map.get(origName);
    }

    public final JSONObject toJson(int mode) {
        HashMap<String, String> map;
        JSONObject json = new JSONObject();
        if (mode == 0) {
            map = keyNames;
        } else if (mode == 2) {
            map = altKeyNames;
        } else {
            map = valueNames;
        }
        if (map == null) {
            return json;
        }
        // Sorts by alias in String order, so n10 comes before n2.
        List<Map.Entry<String, String>> entries = new ArrayList(map.entrySet());
        try {
            Collections.sort(entries, new EntryValueComparator());
        } catch (Exception ignored) {
        }
        for (Map.Entry<String, String> entry : entries) {
            String k = entry.getKey();
            String v = entry.getValue();
            try {
                // Inverted: the alias becomes the JSON key and the original name its value.
                json.put(v, k);
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /** The names of the tables of modes 0, 1 and 2, as the store keeps them and the sent body carries them. */
    public static final String[] TABLES = {"key", "value", "altKey"};

    /** All three tables, alias to original name. */
    public final JSONObject tables() throws JSONException {
        JSONObject tables = new JSONObject();
        for (int mode = 0; mode < TABLES.length; mode++) {
            // Index 1 maps to toJson(1), which is the value table, in line with getKey's fallback.
            tables.put(TABLES[mode], toJson(mode));
        }
        return tables;
    }

    /** Takes back stored tables, and counters that go on after their aliases. */
    public final void restore(JSONObject tables) {
        for (int mode = 0; mode < TABLES.length; mode++) {
            JSONObject table = tables.optJSONObject(TABLES[mode]);
            if (table == null) {
                continue;
            }
            HashMap<String, String> map = mode == 0 ? keyNames : mode == 2 ? altKeyNames : valueNames;
            HashMap<Character, Integer> counters = mode == 0 ? keyCounters : mode == 2 ? altKeyCounters : valueCounters;
            for (Iterator<String> aliases = table.keys(); aliases.hasNext(); ) {
                String alias = aliases.next();
                // A restored entry overwrites any alias already held for the same name.
                map.put(table.optString(alias), alias);
                // Expects aliases of the form character plus decimal index, as assignKey makes
                // them; any other form throws. Example: restoring n4 and n2 leaves the 'n' counter
                // at 4, so the next new n-name gets n5.
                int index = Integer.parseInt(alias.substring(1));
                Integer counter = counters.get(alias.charAt(0));
                if (counter == null || counter < index) {
                    counters.put(alias.charAt(0), index);
                }
            }
        }
    }

    /**
     * Clearing counters together with names restarts numbering at 0 for that table.
     */
    public final void clearType(int mode) {
        if(mode == 0){
            keyCounters.clear();
            keyNames.clear();
        }else if(mode == 2){
            altKeyCounters.clear();
            altKeyNames.clear();
        }else{
            valueCounters.clear();
            valueNames.clear();
        }
    }
}
