package org.welmetra.android.market;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.welmetra.android.launcher.R;

/**
 * Shows one notice: the "title" extra in the action bar and the page at the "url" extra. The page
 * replaces the loading panel once it has loaded. Without a url the page closes.
 */
public final class NoticeActivity extends BasePanelActivity {

	private WebView webView;
	private String url;

	@Override
	protected void loadData() {
		showLoading();
		webView.loadUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_notice_page);
		findViews();
		setActionBarBackground(R.drawable.market_bg_actionbar_green);

		webView = (WebView) findViewById(R.id.page);
		webView.setWebViewClient(new NoticeWebViewClient(this));

		Intent intent = getIntent();
		showTitle(intent.getStringExtra("title"));
		url = intent.getStringExtra("url");
		if (url == null) {
			finish();
		}
	}
}
