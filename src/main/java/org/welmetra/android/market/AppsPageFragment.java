/*
 * A pager page that lists apps from an adapter supplied by the hosting activity and opens a detail
 * screen when an item is tapped. newInstance stores the page index in the arguments under "id".
 * onCreateView reads the index back, asks AppsActivity.getHistoryAt for the matching adapter,
 * wires the list and its empty view, and puts an icon in place of the '*' in the empty-state text.
 * onItemClick sends the tapped item's id to AppsDetailActivity.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.welmetra.android.launcher.R;

public final class AppsPageFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener {

	private AppListAdapter adapter;



	static AppsPageFragment newInstance(int index) {
		AppsPageFragment f = new AppsPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("id", index);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The value is the index given to newInstance, which selects the adapter that the activity
		// returns.
		int color = getArguments().getInt("id");
		android.support.v4.app.FragmentActivity activity = getActivity();
		if (activity instanceof AppsActivity) {
			// In any other host activity the adapter stays unset.
			adapter = ((AppsActivity)activity).getHistoryAt(color);
		}
		View rootView = inflater.inflate(R.layout.market_apps_page, container, false);
		ListView list = (ListView) rootView.findViewById(R.id.items);
		View emptyView = rootView.findViewById(R.id.empty);
		TextView descriptionView = (TextView) rootView.findViewById(R.id.empty_description);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setEmptyView(emptyView);
		String description = getResources().getString(R.string.builtin_market_empty_customized);
		// The string resource must contain a '*', because a missing one gives -1 and an invalid
		// span range; the span replaces exactly that one character.
		int index = description.indexOf('*');
		SpannableString spanner = new SpannableString(description);
		ImageSpan span = new ImageSpan(getActivity(), R.drawable.market_ic_add, ImageSpan.ALIGN_BASELINE);
		spanner.setSpan(span, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		descriptionView.setText(spanner);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		AppItem item = (AppItem) adapter.getItem(position);
		Intent intent = new Intent(getActivity(), AppsDetailActivity.class);
		intent.putExtra("id", item.id);
		try {
			// A failure to start the detail screen is ignored.
			startActivity(intent);
		} catch (Exception the) {
		}

	}
}
