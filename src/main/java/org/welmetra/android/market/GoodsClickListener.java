/*
 * Opens GoodsDetailActivity for one goods item when its row is clicked, passing the item's id as
 * the "id" extra; a failure to start the activity is ignored.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.view.View;

class GoodsClickListener implements View.OnClickListener {

	final MarketActivity activity;
	private final GoodsItem item;

	GoodsClickListener(MarketActivity activity, GoodsItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, GoodsDetailActivity.class);
		intent.putExtra("id", item.id);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

}
