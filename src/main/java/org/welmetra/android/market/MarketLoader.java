/*
 * Process-wide singleton that loads the market home data once and caches it as a notice plus three
 * lists filled by QueryTask. load either replays the cached result to the listener or resets and
 * starts a fresh query. clear cancels any running query and drops the cache, so the next load
 * fetches again.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

final class MarketLoader {

	private static final MarketLoader instance = new MarketLoader();

	static MarketLoader getInstance() {
		return instance;
	}


	NoticeItem notice;
	/**
	 * Indexes 0, 1 and 2 hold recommended apps, goods and apps, in the order QueryTask fills them.
	 */
	private ArrayList[] lists;

	private QueryTask queryTask;

	boolean loaded;

	private MarketLoader() {
		lists = new ArrayList[3];
		for (int i = 0; i < 3; i++) {
			lists[i] = new ArrayList();
		}
	}

	private void cancelQuery() {
		if (queryTask != null) {
			queryTask.cancel(true);
			queryTask = null;
		}
	}

	private void reset() {
		notice = null;
		lists = new ArrayList[3];
		for (int i = 0; i < 3; i++) {
			lists[i] = new ArrayList();
		}
		loaded = false;
	}

	void load(Context context, MarketLoadListener listener) {
		if (context == null || listener == null) return;

		cancelQuery();

		if (loaded) {
			listener.onLoaded(notice, lists);
		} else {
			// A new array is made rather than clearing the old one, so a cancelled task still
			// holding the old array cannot add to the lists handed out next.
			reset();

			queryTask = new QueryTask(this, context, listener, lists);
			QueryParams params = MarketManager.getParams();
			String category = params.getCategory();
			String country = params.getCountry();
			String language = params.getLanguage();
			int sdkVersion = Build.VERSION.SDK_INT;
			StringBuilder builder = new StringBuilder();
			builder.append("rob=");
			builder.append(category);
			builder.append("&cou=");
			builder.append(country);
			builder.append("&lan=");
			builder.append(language);
			builder.append("&sdk=");
			builder.append(sdkVersion);
			queryTask.execute(builder.toString());
		}
	}

	void clear() {
		cancelQuery();
		reset();
	}


}
