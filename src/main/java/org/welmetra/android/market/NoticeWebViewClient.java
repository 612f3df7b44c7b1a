/*
 * Web view callbacks for NoticeActivity: the content panel is shown only once a page finishes
 * loading, and page starts are ignored.
 */
package org.welmetra.android.market;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class NoticeWebViewClient extends WebViewClient {

	final NoticeActivity activity;

	NoticeWebViewClient(NoticeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.showContent();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {}

}
