/*
 * Row tap handler: stores its item as the activity's selection and asks the adapter to rebind so
 * every radio button reflects it. Nothing is saved until the user confirms.
 */
package org.welmetra.android.idle;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final ActionListAdapter adapter;
    private final IdleItem item;

    ItemClickListener(final ActionListAdapter adapter, final IdleItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(final View view) {
        this.adapter.activity.selected = this.item;
        this.adapter.activity.adapter.notifyDataSetChanged();
    }
}
