/*
 * Row click handler that makes its item the activity's screensaver selection and redraws the list
 * so the radio buttons follow the new choice.
 */
package org.welmetra.android.idle;

import android.view.View;

class ScreenSaverClickListener implements View.OnClickListener {
    final ScreenSaverListAdapter adapter;
    private final IdleItem item;
    
    ScreenSaverClickListener(final ScreenSaverListAdapter adapter, final IdleItem item) {
        this.adapter = adapter;
        this.item = item;
    }
    
    public void onClick(final View view) {
        this.adapter.activity.screensaver = this.item;
        this.adapter.activity.adapter.notifyDataSetChanged();
    }
}
