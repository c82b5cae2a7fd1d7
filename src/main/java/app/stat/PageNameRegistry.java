/*
 * One shared map from page id to readable name; it starts empty and callers fill it.
 */
package app.stat;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable names of page ids, used for event detail paths.
 */
public final class PageNameRegistry {
    public static final PageNameRegistry registry = new PageNameRegistry();

    public final Map<String, String> names = new HashMap<>();
}
