/*
 * Caches one saved-goods row's child views so rebinding skips view lookups.
 */
package org.welmetra.android.market;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class MyGoodsViewHolder {

	CheckBox checkBox;
	ImageView icon;
	TextView title;
	TextView provider;

}
