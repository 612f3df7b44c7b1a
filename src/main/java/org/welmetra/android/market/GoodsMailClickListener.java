/*
 * Opens a mail composer addressed to goods.email through a "mailto:" URI with ACTION_SENDTO, and
 * ignores any failure such as no mail app.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GoodsMailClickListener implements View.OnClickListener {

	final GoodsDetailActivity activity;
	private final GoodsItem goods;
	
	GoodsMailClickListener(GoodsDetailActivity activity, GoodsItem goods) {
		this.activity = activity;
		this.goods = goods;
	}

	@Override
	public void onClick(View v) {
		try {
			StringBuilder b = new StringBuilder();
			b.append("mailto:");
			b.append(goods.email);
			Intent intent = new Intent (Intent.ACTION_SENDTO, Uri.parse(b.toString()));
			activity.startActivity(intent);
		} catch (Exception e) {
		}

	}

}
