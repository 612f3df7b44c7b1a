/*
 * A single shared loader for goods details. It answers from an in-memory cache keyed by id, or
 * else starts a GoodsDetailTask, which is given the query, the callback and the cache map. Only
 * one task is tracked at a time: each load cancels the previous one first, and null arguments make
 * load do nothing.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.HashMap;

final class GoodsDetailLoader {
	
	private static final GoodsDetailLoader INSTANCE = new GoodsDetailLoader();
	private final HashMap cache;
	private GoodsDetailTask task;

	private GoodsDetailLoader() {
		cache = new HashMap();
	}
	
	static GoodsDetailLoader getInstance() {
		return INSTANCE;
	}

	void load(Context context, GoodsLoadCallback callback, String id) {
		if (context == null || callback == null || id == null)
			return;
		cancelLoad();
		GoodsItem goods = (GoodsItem)cache.get(id);
		if (goods == null) {
			task = new GoodsDetailTask(context, callback, id, cache);
			QueryParams params = MarketManager.getParams();
			String cou = params.getCountry();
			String lan  = params.getLanguage();
			// The query has the form "id=42&cou=US&lan=en", built from the id and the shared
			// country and language parameters.
			String query = "id=" + id + "&cou=" + cou + "&lan=" + lan;
			task.execute(new String[] { query.toString() });
		}
		else {
			// On a cache hit the callback is called at once, on the caller's thread.
			callback.onLoaded(goods);
		}
	}

	void clearCache() {
		cache.clear();
	}

	void cancelLoad() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
}
