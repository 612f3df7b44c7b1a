/*
 * Caches the views of one robot row so recycled rows skip repeated findViewById lookups.
 */
package org.welmetra.android.robot;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class GroupViewHolder {

	ImageView icon;
	TextView name;
	TextView address;
	ImageView connected;
	ImageButton deleteButton;
	ImageButton modifyButton;
	boolean expanded;

	GroupViewHolder() {
	}
}
