/*
 * Process-wide static map from item id to AppItem; get on a null key returns null, put ignores
 * null items, and an item with an existing id replaces the earlier one.
 */
package org.welmetra.android.market;

import java.util.HashMap;

final class AppCache {

	private static final HashMap cache;
	
	static {
		cache = new HashMap();
	}
	
	public static AppItem get(String key) {
		return key == null ? null : (AppItem)cache.get(key);
	}
	
	public static void clear() {
		cache.clear();
	}
	
	public static void put(AppItem value) {
		if (value != null)
			cache.put(value.id, value);
	}
}
