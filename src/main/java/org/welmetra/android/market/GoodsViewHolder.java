/*
 * Caches a goods cell's child views so that reused cells skip findViewById.
 */
package org.welmetra.android.market;

import android.widget.ImageView;
import android.widget.TextView;

final class GoodsViewHolder {

	ImageView image;
	TextView title;
	TextView provider;
	TextView price;
	
}
