/*
 * Opens AppsDetailActivity for a recommended app when clicked, passing the app's id as the "id"
 * extra; a failure to start is ignored.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.view.View;

class RecommendClickListener implements View.OnClickListener {

	final MarketActivity activity;
	private final AppItem item;

	RecommendClickListener(MarketActivity activity, AppItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, AppsDetailActivity.class);
		intent.putExtra("id", item.id);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

}
