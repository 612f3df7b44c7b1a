/*
 * Saved set of goods references, each an id and category pair, persisted in private shared
 * preferences as one string such as "id1/cat1;id2/cat2". load parses that string, addGoods and
 * removeGoods change only the in-memory list, and save writes the whole list back, so edits
 * persist only after save. A list of distinct categories is built lazily and dropped on each
 * change.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;

public final class MyGoodsStore {

	private final ArrayList goods;

	/**
	 * Distinct categories in first-seen order; null means it is out of date and getCategories
	 * rebuilds it.
	 */
	private ArrayList categoryCache;

	private boolean loaded;

	public MyGoodsStore() {
		goods = new ArrayList();
	}

	void reset() {
		goods.clear();
		categoryCache = null;
		loaded = false;
	}

	void load(Context context) {
		// Once a stored string has been read, later calls return early, so in-memory edits are not
		// overwritten.
		if (loaded) return;

		goods.clear();
		categoryCache = null;
		SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.market_preferences", Context.MODE_PRIVATE);
		String str = preferences.getString("preferences_my_goods_list", null);
		if (str != null) {
			String[] pairs = str.split(";");
			if (pairs != null) {
				for (String pair : pairs) {
					String[] values = pair.split("/");
					// Entries without a slash are dropped, and parts after a second slash are
					// ignored, so "a/b/c" becomes id a with category b.
					if (values != null && values.length > 1) {
						goods.add(new GoodsRef(values[0], values[1]));
					}
				}
			}
			// Set only when a string was found; with nothing stored, each call reads the
			// preferences again.
			loaded = true;
		}
	}

	public void addGoods(String id, String category) {
		// An identical pair is never added twice, but one id may appear under several categories.
		if (id == null || category == null || findGoods(id, category) != null) return;

		goods.add(new GoodsRef(id, category));
		categoryCache = null;
	}

	boolean containsId(String id) {
		if (id == null) return false;
		Iterator iterator = goods.iterator();
		while(iterator.hasNext()) {
			GoodsRef good = (GoodsRef) iterator.next();
			if (id.equals(good.id)) return true;
		}
		return false;
	}

	ArrayList getCategories() {
		if (categoryCache == null) {
			categoryCache = new ArrayList();
			Iterator iterator = goods.iterator();
			while(iterator.hasNext()) {
				GoodsRef good = (GoodsRef) iterator.next();
				if (!categoryCache.contains(good.category)) {
					categoryCache.add(good.category);
				}
			}
		}
		return categoryCache;
	}

	ArrayList getIds() {
		ArrayList ids = new ArrayList();
		Iterator iterator = goods.iterator();
		while(iterator.hasNext()) {
			GoodsRef good = (GoodsRef) iterator.next();
			if (!ids.contains(good.id)) {
				ids.add(good.id);
			}
		}
		return ids;
	}
	/**
	 * Writes the entries in list order; an empty list saves an empty string, which load later
	 * parses into no entries.
	 */
	public void save(Context context) {
		StringBuilder builder = new StringBuilder();
		int count = goods.size();
		if (count > 0) {
			GoodsRef good = (GoodsRef) goods.get(0);
			builder.append(good.id);
			builder.append('/');
			builder.append(good.category);
		}
		for (int i = 1; i < count; i++) {
			GoodsRef good = (GoodsRef) goods.get(i);
			builder.append(';');
			builder.append(good.id);
			builder.append('/');
			builder.append(good.category);
		}
		SharedPreferences preferences = context.getSharedPreferences("org.welmetra.android.market_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("preferences_my_goods_list", builder.toString());
		editor.commit();
	}

	public void removeGoods(String id, String category) {
		if (id == null || category == null) return;

		GoodsRef good = findGoods(id, category);
		if (good != null) {
			goods.remove(good);
			categoryCache = null;
		}
	}

	GoodsRef findGoods(String id, String category) {
		if (id == null || category == null) return null;

		Iterator iterator = goods.iterator();
		while(iterator.hasNext()) {
			GoodsRef good = (GoodsRef) iterator.next();
			if (id.equals(good.id) && category.equals(good.category)) {
				return good;
			}
		}
		return null;
	}

}
