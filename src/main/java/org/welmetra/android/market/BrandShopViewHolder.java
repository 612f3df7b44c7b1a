/*
 * Caches a brand shop row's icon and title views; BrandShopAdapter stores it as the row's tag.
 */
package org.welmetra.android.market;

import android.widget.ImageView;
import android.widget.TextView;

final class BrandShopViewHolder {

	ImageView icon;
	TextView title;

}
