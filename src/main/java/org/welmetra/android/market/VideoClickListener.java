/*
 * Opens the app's video link in whatever app handles ACTION_VIEW when the attached view is
 * clicked.
 */
package org.welmetra.android.market;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class VideoClickListener implements View.OnClickListener {

    private final AppItem app;

    final AppsDetailActivity activity;

    VideoClickListener(AppsDetailActivity activity, AppItem app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onClick(View view) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(this.app.videoUrl));
            activity.startActivity(intent);
        } catch (final Exception ex) {
        }
    }
}
