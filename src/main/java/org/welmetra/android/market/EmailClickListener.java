/*
 * Opens an email composer addressed to the app's contact email when the attached view is clicked.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class EmailClickListener implements View.OnClickListener {

    final AppsDetailActivity activity;

    private final AppItem app;

    EmailClickListener(AppsDetailActivity activity, AppItem app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        // If no app can handle the mailto intent, or anything else throws, the click is ignored.
        try {
            final StringBuilder builder = new StringBuilder();
            builder.append("mailto:").append(this.app.email);
            final Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse(builder.toString()));
            activity.startActivity(intent);
        } catch (final Exception ex) {
        }
    }

}
