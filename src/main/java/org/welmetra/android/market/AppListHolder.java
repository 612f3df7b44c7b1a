/*
 * Owns the list that backs a GoodsAdapter. setItems refills that same list in place, so the
 * adapter keeps its reference, and then tells the adapter to redraw.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.ArrayList;

final class AppListHolder {

	private final ArrayList list;
	private final GoodsAdapter adapter;
	
	AppListHolder(Context context) {
		list = new ArrayList();
		adapter = new GoodsAdapter(context, list);
	}
	
	GoodsAdapter getAdapter() {
		return adapter;
	}

	void setItems(ArrayList items) {
		list.clear();
		list.addAll(items);
		adapter.notifyDataSetChanged();
	}
}
