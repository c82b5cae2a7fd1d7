/*
 * Merges an options dictionary and one target's entries into a fresh DictObject, leaving both
 * inputs unchanged.
 */
package app.stat;

import java.util.List;

import document.TargetElement;
import pdfobj.BaseObject;
import pdfobj.DictObject;

public final class ObjectBuilder {

    /**
     * Builds the object stored for targets.get(index): a dictionary with the target's entries,
     * after the entries of options when options is a dictionary.
     */
    public static BaseObject build(DictObject document, int index, List<TargetElement> targets, BaseObject options) {
        DictObject built = new DictObject();
        if (options instanceof DictObject) {
            built.map.putAll(((DictObject) options).map);
        }
        // This is put last, so a key present in both keeps the target's value. An index outside
        // targets throws from List.get.
        built.map.putAll(targets.get(index).map);
        return built;
    }

    private ObjectBuilder() {
    }
}
