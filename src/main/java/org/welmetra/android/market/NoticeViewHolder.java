/*
 * Caches a notice row's title and date views for reuse.
 */
package org.welmetra.android.market;

import android.widget.TextView;

final class NoticeViewHolder {

	TextView title;
	TextView date;

}
