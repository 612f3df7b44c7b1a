/*
 * Binds idle screensaver items to list rows showing an icon, title, provider and radio button, and
 * reuses recycled rows through a view holder kept in the row tag. The radio button marks the
 * activity's current screensaver, and each bind attaches a click listener for that row's item.
 */
package org.welmetra.android.idle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.welmetra.android.launcher.R;

class ScreenSaverListAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    final ScreenSaverListActivity activity;

    public ScreenSaverListAdapter(final ScreenSaverListActivity activity, final Context context, final List list) {
        super(context, 0, list);
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int n, final View view, final ViewGroup viewGroup) {
        View inflate = view;
        ScreenSaverViewHolder tag = null;
        // A new row has its child views looked up once and cached in the tag; recycled rows read
        // them back from it.
        if (inflate == null) {
            inflate = this.inflater.inflate(R.layout.idle_screensaver_list_item, viewGroup, false);
            tag = new ScreenSaverViewHolder(this);
            tag.icon = (ImageView)inflate.findViewById(R.id.icon);
            tag.title = (TextView)inflate.findViewById(R.id.title);
            tag.provider = (TextView)inflate.findViewById(R.id.provider);
            tag.selectButton = (RadioButton)inflate.findViewById(R.id.select);
            inflate.setTag(tag);
        }
        else {
            tag = (ScreenSaverViewHolder)inflate.getTag();
        }
        final IdleItem idleItem = (IdleItem)this.getItem(n);
        if (idleItem == null) {
            return inflate;
        }
        tag.icon.setImageDrawable(idleItem.icon);
        tag.title.setText(idleItem.label);
        tag.provider.setText(idleItem.provider);
        // Selection is matched by component. With no selection, or a selection without a
        // component, only row 0 is checked: row 0 gives true and row 2 gives false.
        if (this.activity.screensaver != null && this.activity.screensaver.component != null) {
            tag.selectButton.setChecked(this.activity.screensaver.component.equals(idleItem.component));
        }
        else {
            tag.selectButton.setChecked(n == 0);
        }
        // A fresh listener on each bind keeps a recycled row tied to the item it now shows.
        inflate.setOnClickListener(new ScreenSaverClickListener(this, idleItem));
        return inflate;
    }
}
