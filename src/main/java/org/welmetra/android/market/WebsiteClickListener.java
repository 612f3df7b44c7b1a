/*
 * Opens the app's web page, with the market language added as a lang query parameter, when the
 * attached view is clicked.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WebsiteClickListener implements View.OnClickListener {

    final AppsDetailActivity activity;

    private final AppItem app;

    WebsiteClickListener(AppsDetailActivity activity, AppItem app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        try {
            String webpage = this.app.webpage;
            // Adds ?lang= when the address has no query and &lang= when it does, followed by the
            // language. For example, page becomes page?lang= plus the language, and page?a=1
            // becomes page?a=1&lang= plus the language.
            final int i = webpage.indexOf('?');
            if (i < 0) {
                webpage = webpage + "?lang=";
            } else {
                webpage = webpage + "&lang=";
            }
            webpage = webpage
                    + MarketManager.getParams().getLanguage();
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(webpage));
            // A null webpage or a missing handler throws and is ignored.
            activity.startActivity(intent);
        } catch (final Exception ex) {
        }
    }

}
