/*
 * Opens goods.webpage as a URI in a viewing app on click, and ignores any failure, such as no app
 * being able to handle it.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GoodsWebsiteClickListener implements View.OnClickListener {

	final GoodsDetailActivity activity;
	private final GoodsItem goods;
	
	GoodsWebsiteClickListener(GoodsDetailActivity activity, GoodsItem goods) {
		this.activity = activity;
		this.goods = goods;
	}

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(goods.webpage));
			activity.startActivity(intent);
		} catch (Exception e) {
		}

	}

}
