package org.welmetra.android.market.image;

import android.widget.ImageView;

final class CallbackImageRequest {
    // unique id
    final int id;
    
    // url to download
    final String url;
    
    // imageview to set bitmap
    final ImageView imageView;
    
    // callback to receive bitmap
    final ImageLoadCallback callback;
    
    CallbackImageRequest(int id, String url, ImageView imageView, ImageLoadCallback callback) {
        this.id = id;
        this.url = url;
        this.imageView = imageView;
        this.callback = callback;
    }
}
