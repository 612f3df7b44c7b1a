/*
 * Toggles one goods item in the saved store on click, saving the store at once and refreshing the
 * list.
 */
package org.welmetra.android.market;

import android.view.View;

class MyGoodsItemClickListener implements View.OnClickListener {

	final MyGoodsAdapter adapter;
	private final GoodsItem item;

	MyGoodsItemClickListener(MyGoodsAdapter adapter, GoodsItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		if (item.flagged) {
			MarketManager.getMyGoods().removeGoods(item.id, item.category2);
			MarketManager.getMyGoods().save(adapter.getContext());
			item.flagged = false;
			// When the activity's checkbox is checked, an item being unflagged is also removed
			// from the adapter, so its row disappears instead of just unchecking.
			if (adapter.activity.checkBox.isChecked()) {
				adapter.remove(item);
			}
		} else {
			MarketManager.getMyGoods().addGoods(item.id, item.category2);
			MarketManager.getMyGoods().save(adapter.getContext());
			item.flagged = true;
		}
		adapter.notifyDataSetChanged();
	}

}
