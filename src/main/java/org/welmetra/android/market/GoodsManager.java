/*
 * Holds a single shared catalogue of goods and tracks one GoodsListTask at a time to fill it.
 * Callers read the full list and the six category lists it keeps.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

final class GoodsManager {
	
	static final Collator collator = Collator.getInstance();
	static final Comparator SCORE_COMPARATOR = new ScoreComparator();
	static final Comparator TITLE_COMPARATOR = new TitleComparator();
	private static final GoodsManager INSTANCE = new GoodsManager();
	
	private GoodsListTask loadTask;
	private HashMap goodsById;
	private ArrayList allGoods;
	private ArrayList goodsByCategory[];
	boolean loaded;
	
	private GoodsManager() {
		goodsById = new HashMap();
		allGoods = new ArrayList();
		goodsByCategory = new ArrayList[6];
		for (int i = 0; i < goodsByCategory.length; ++i)
			goodsByCategory[i] = new ArrayList();
	}
	
	static GoodsManager getInstance() {
		return INSTANCE;
	}
	
	private void cancelLoad() {
		if (loadTask == null) return;
		loadTask.cancel(true);
		loadTask = null;
	}
	
	/**
	 * Fresh collections are made rather than cleared, so a cancelled task that is still running
	 * writes into the discarded ones instead of the new task's.
	 */
	private void reset() {
		goodsById = new HashMap();
		allGoods = new ArrayList();
		goodsByCategory = new ArrayList[6];
		for (int i = 0; i < goodsByCategory.length; ++i)
			goodsByCategory[i] = new ArrayList();
		loaded = false;
	}
	
	ArrayList getCategory(int category) {
		return (category < 0 || category >= 6)
				? null : goodsByCategory[category];
	}
	
	void load(Context context, LoadListener listener) {
		if (context == null || listener == null) return;
		cancelLoad();
		// Once a load has succeeded, later calls answer at once from the cached catalogue until
		// clear resets it.
		if (loaded) {
			listener.onLoadFinished();
			return;
		}
		reset();
		loadTask = new GoodsListTask(this, context, listener, goodsById, allGoods, goodsByCategory);
		QueryParams params = MarketManager.getParams();
		// The body reads cou=<country>&lan=<language>, with values appended without URL encoding.
		StringBuilder sb = new StringBuilder();
		sb.append("cou=").append(params.getCountry());
		sb.append("&lan=").append(params.getLanguage());
		loadTask.execute(sb.toString());
	}
	
	ArrayList getAllGoods() {
		return allGoods;
	}

	void clear() {
		cancelLoad();
		reset();
	}
	
}
