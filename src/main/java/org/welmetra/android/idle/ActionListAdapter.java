/*
 * Binds IdleItem rows to the idle_action_list_item layout. Recycled rows are reused through a
 * ViewHolder kept in the view tag. Each row's radio state is worked out at bind time from the
 * activity's `selected` field. Each row also gets an ItemClickListener, so a tap changes the
 * selection and then triggers a full rebind.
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

class ActionListAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    final ActionListActivity activity;

    public ActionListAdapter(final ActionListActivity activity, final Context context, final List list) {
        // The layout id is 0 because getView inflates its own layout and never uses ArrayAdapter's
        // default row creation.
        super(context, 0, list);
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        ViewHolder populated;
        View inflate;
        if (view == null) {
            inflate = this.inflater.inflate(R.layout.idle_action_list_item, viewGroup, false);
            populated = new ViewHolder(this);
            populated.icon = (ImageView) inflate.findViewById(R.id.icon);
            populated.title = (TextView) inflate.findViewById(R.id.title);
            populated.provider = (TextView) inflate.findViewById(R.id.provider);
            populated.select = (RadioButton) inflate.findViewById(R.id.select);
            inflate.setTag(populated);
        } else {
            // A non-null view can only come from an earlier return of this method, and the inflate
            // branch always sets its tag, so the cast below holds.
            inflate = view;
            populated = (ViewHolder) view.getTag();
        }
        final IdleItem idleItem = (IdleItem) this.getItem(position);
        if (idleItem != null) {
            populated.icon.setImageDrawable(idleItem.icon);
            populated.title.setText(idleItem.label);
            populated.provider.setText(idleItem.provider);
            // Rows are matched by component, not by object identity, so a selection object that is
            // separate from the list entry still checks its row. A selection without a component
            // falls to the first-row rule.
            if (this.activity.selected != null && this.activity.selected.component != null) {
                populated.select.setChecked(this.activity.selected.component.equals(idleItem.component));
            } else {
                // without a selection the first entry counts as selected
                populated.select.setChecked(position == 0);
            }
            // A new listener is attached on every bind, so a recycled row always selects the item
            // it currently shows.
            inflate.setOnClickListener(new ItemClickListener(this, idleItem));
        }
        return inflate;
    }
}
