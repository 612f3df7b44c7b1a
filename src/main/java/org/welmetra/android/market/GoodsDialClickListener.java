/*
 * Opens the dialer with goods.phone filled in as a "tel:" URI; ACTION_DIAL only fills in the
 * number and does not place a call. Failures are ignored.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GoodsDialClickListener implements View.OnClickListener {

	final GoodsDetailActivity activity;
	private final GoodsItem goods;
	
	GoodsDialClickListener(GoodsDetailActivity activity, GoodsItem goods) {
		this.activity = activity;
		this.goods = goods;
	}

	@Override
	public void onClick(View v) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("tel:");
			b.append(goods.phone);
			Intent intent = new Intent (Intent.ACTION_DIAL, Uri.parse(b.toString()));
			activity.startActivity(intent);
		} catch (Exception e) {
		}

	}

}
