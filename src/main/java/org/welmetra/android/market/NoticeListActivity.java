/*
 * Loads the market notices through NoticeManager with this activity as the listener, showing the
 * loading panel until onLoaded fills the list or onError shows the error panel. The adapter is
 * built in onCreate over the notices list itself, so results must be copied into that same list
 * rather than replacing it. A click passes the notice's title and url as the extras NoticeActivity
 * reads.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.welmetra.android.launcher.R;

/**
 * Lists the market notices. A click opens the notice page.
 */
public final class NoticeListActivity extends BasePanelActivity
		implements NoticeListener, AdapterView.OnItemClickListener {

	private final ArrayList notices = new ArrayList();
	private NoticeAdapter adapter;

	@Override
	protected void loadData() {
		showLoading();
		NoticeManager.getInstance().load(this, this, 0, 0);
	}

	@Override
	public void onLoaded(ArrayList items) {
		// Clearing first makes each load replace the previous items instead of appending them, so
		// a repeated load shows no duplicates.
		notices.clear();
		notices.addAll(items);
		adapter.notifyDataSetChanged();
		showContent();
	}

	@Override
	public void onError(int errorCode) {
		showError(errorCode);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		NoticeItem notice = (NoticeItem) adapter.getItem(position);
		Intent intent = new Intent(this, NoticeActivity.class);
		intent.putExtra("title", notice.title);
		intent.putExtra("url", notice.url);
		try {
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_notice_list_page);
		findViews();
		setActionBarBackground(R.drawable.market_bg_actionbar_green);
		showTitle(R.string.builtin_market_notice);

		ListView list = (ListView) findViewById(R.id.items);
		adapter = new NoticeAdapter(this, notices);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(new NoticeListScrollListener(this));
	}
}
