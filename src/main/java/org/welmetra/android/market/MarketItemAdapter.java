/*
 * Shows RobotEntry items as rows with an icon and a name. Each row layout is inflated once and
 * then reused through an ItemViewHolder kept in the view's tag.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.welmetra.android.launcher.R;

final class MarketItemAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;

    MarketItemAdapter(Context context, List objects) {
        // The resource id passed up is 0 because getView inflates its own row layout.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.market_robot_item, parent, false);

            holder = new ItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder made when it was inflated, so no lookups
            // are repeated.
            holder = (ItemViewHolder) convertView.getTag();
        }

        final RobotEntry robotInfo = (RobotEntry) getItem(position);

        // Items must be RobotEntry objects or the cast above throws; a null item leaves the row's
        // icon and text unchanged.
        if (robotInfo != null) {
            holder.icon.setImageResource(robotInfo.iconRes);
            holder.name.setText(robotInfo.name);
        }

        return convertView;
    }
}
