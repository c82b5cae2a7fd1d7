/*
 * Orders map entries by their String values in natural order; a null value or a non-entry argument
 * throws.
 */
package app.stat;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        Map.Entry<String, String> entryA = (Map.Entry<String, String>) o1;
        Map.Entry<String, String> entryB = (Map.Entry<String, String>) o2;
        return entryA.getValue().compareTo(entryB.getValue());
    }
}
