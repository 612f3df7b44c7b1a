/*
 * List adapter showing each notice's title and date in a market_notice_item row, reusing recycled
 * rows through a NoticeViewHolder kept in the view tag.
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

final class NoticeAdapter extends ArrayAdapter {

	private final LayoutInflater inflater;

	NoticeAdapter(Context context, List notices) {
		super(context, 0, notices);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view;
		NoticeViewHolder holder;

		if (convertView == null) {
			// The row is inflated without attaching it to the parent, because the list view adds
			// it itself.
			view = inflater.inflate(R.layout.market_notice_item, parent, false);
			holder = new NoticeViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.date = (TextView) view.findViewById(R.id.date);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (NoticeViewHolder) view.getTag();
		}

		NoticeItem item = (NoticeItem) getItem(position);
		// A null entry leaves the recycled row's previous text in place.
		if (item != null) {
			holder.title.setText(item.title);
			holder.date.setText(item.date);
		}

		return view;
	}

}
