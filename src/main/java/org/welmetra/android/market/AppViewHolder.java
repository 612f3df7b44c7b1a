/*
 * Plain holder of the image, text and other views that show one app.
 */
package org.welmetra.android.market;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class AppViewHolder {

	ImageView icon;
	TextView title;
	TextView provider;
	TextView price;
	TextView installed;
	View gray;

}
