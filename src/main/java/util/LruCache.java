package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the maxSize most recently used entries; callers lock on the cache itself.
 */
public final class LruCache {
	public final LinkedHashMap<Object, String> map;

	public LruCache(final int maxSize) {
		map = new LinkedHashMap<Object, String>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, String> eldest) {
				return size() > maxSize;
			}
		};
	}

	public void put(Object key, String value) {
		map.put(key, value);
	}
}
