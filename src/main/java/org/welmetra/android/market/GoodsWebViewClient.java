/*
 * Once a page finishes loading, hides the activity's brochure progress indicator and shows the
 * brochure web view; page start does nothing.
 */
package org.welmetra.android.market;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class GoodsWebViewClient extends WebViewClient {

	final GoodsDetailActivity activity;
	
	GoodsWebViewClient(GoodsDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.brochureProgress.setVisibility(View.GONE);
		activity.brochureWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

}
