/*
 * Caches one list row's child views so that getView looks them up only when the row is inflated.
 */
package org.welmetra.android.idle;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

class ScreenSaverViewHolder {
    ImageView icon;
    TextView title;
    TextView provider;
    RadioButton selectButton;
    final ScreenSaverListAdapter adapter;
    
    ScreenSaverViewHolder(final ScreenSaverListAdapter adapter) {
        this.adapter = adapter;
    }
}
