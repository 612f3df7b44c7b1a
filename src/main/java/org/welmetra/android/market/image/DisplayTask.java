package org.welmetra.android.market.image;

import android.graphics.Bitmap;

/**
 * A task to set the image to a view on the UI thread.
 */
class DisplayTask implements Runnable {
    // The bitmap which was loaded by the image fetcher, or null if it failed.
    private Bitmap bitmap;

    // 包含 url、imageview
    private ImageRequest request;

    final ImageLoader loader;
    
    public DisplayTask(ImageLoader i, Bitmap b, ImageRequest req) {
        loader = i;
        bitmap = b;
        request = req;
    }

    public void run() {
        if (loader.isRequestStale(request)) {
            return;
        }
        if (bitmap != null) {
            request.imageView.setImageBitmap(bitmap);
        } else {
            request.imageView.setImageResource(loader.placeholderResId);
        }
    }
}
