/*
 * Lists languages by label. A cell is inflated only when no recycled one is given, and its
 * TextView is cached in a LanguageViewHolder tag.
 */
package org.welmetra.android.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.welmetra.android.launcher.R;

final class LanguageAdapter extends ArrayAdapter<LanguageItem> {

	private final LayoutInflater inflator;
	
	LanguageAdapter(Context context, List items) {
		super(context, 0, items);
		this.inflator = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanguageViewHolder holder;
		
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.market_language_item, parent, false);
			holder = new LanguageViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			// A recycled cell must come from this adapter, since its tag is cast to
			// LanguageViewHolder.
			holder = (LanguageViewHolder)convertView.getTag();
		}
		
		// Show the name of the language at given position
		LanguageItem item = getItem(position);
		// A null item leaves the cell's previous label in place.
		if (item != null) {
			holder.name.setText(item.label);
		}
		
		return convertView;
	}
	
}
