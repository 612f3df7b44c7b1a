/*
 * Holds the four row views found once at inflation, so a recycled row can be rebound without
 * repeated findViewById calls.
 */
package org.welmetra.android.idle;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

class ViewHolder {
    final ActionListAdapter adapter;
    ImageView icon;
    TextView provider;
    RadioButton select;
    TextView title;

    ViewHolder(final ActionListAdapter adapter) {
        this.adapter = adapter;
    }
}
