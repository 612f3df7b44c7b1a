package org.welmetra.android.market.image;

import android.graphics.Bitmap;

/**
 * A task to set the image to a view on the UI thread.
 */
class CallbackDisplayTask implements Runnable {
    // The bitmap which was loaded by the image fetcher, or null if it failed.
    private Bitmap bitmap;

    // 包含 url、imageview
    private CallbackImageRequest request;

    final CallbackImageLoader loader;
    
    public CallbackDisplayTask(CallbackImageLoader loader, Bitmap bitmap, CallbackImageRequest request) {
        this.loader = loader;
        this.bitmap = bitmap;
        this.request = request;
    }

    public void run() {
        final CallbackImageRequest request = this.request;
        if (loader.isRequestStale(request)) return;
        if (bitmap == null) return;
        loader.deliver(request.id, request.imageView, bitmap, request.callback);
    }
}
