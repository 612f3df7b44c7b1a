/*
 * Opens the phone dialer with the app's contact number filled in when the attached view is
 * clicked.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class PhoneClickListener implements View.OnClickListener {

    private final AppItem app;

    final AppsDetailActivity activity;

    PhoneClickListener(AppsDetailActivity activity, AppItem app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        // ACTION_DIAL only shows the number without calling. Any exception, such as no dialer
        // being present, is ignored.
        try {
            final StringBuilder builder = new StringBuilder();
            builder.append("tel:").append(this.app.phone);
            final Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse(builder.toString()));
            activity.startActivity(intent);
        } catch (final Exception ex) {
        }
    }

}
