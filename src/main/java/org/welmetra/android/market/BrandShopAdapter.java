/*
 * ArrayAdapter that shows BrandShopItem entries as icon-and-title rows, using a view holder stored
 * in each row's tag.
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

final class BrandShopAdapter extends ArrayAdapter {

	/**
	 * The inflater used to create the list item views.
	 */
	private final LayoutInflater inflater;
	
	public BrandShopAdapter(Context context, List objects) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, objects);
        inflater = LayoutInflater.from (context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		BrandShopViewHolder holder;
		// A recycled row already carries its holder in its tag; only new rows are inflated and
		// have their views looked up.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.market_apps_brandshop_item, viewGroup, false);
			holder = new BrandShopViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag (holder);
		}
		else {
			holder = (BrandShopViewHolder) convertView.getTag();
		}
		BrandShopItem item = (BrandShopItem) getItem(position);
		// For a null item a recycled row keeps whatever it showed before.
		if (item != null) {
			holder.icon.setImageResource(item.iconRes);
			holder.title.setText(item.title);
		}
		return convertView;
	}

}
