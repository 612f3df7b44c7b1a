/*
 * Holds one folder row's icon, remove button and title views, kept as the row's tag.
 */
package org.welmetra.android.launcher;

import android.widget.ImageView;
import android.widget.TextView;

class FolderViewHolder {
	ImageView icon;
	ImageView removeButton;
	TextView title;
	final FolderAdapter adapter;

	/**
	 * Constructor
	 */
	FolderViewHolder(FolderAdapter adapter) {
		this.adapter = adapter;
	}
}
