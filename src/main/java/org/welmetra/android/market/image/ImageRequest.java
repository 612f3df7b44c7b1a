package org.welmetra.android.market.image;

import android.widget.ImageView;

class ImageRequest {
    // url to download
    String url;
    
    // imageview to set bitmap
    ImageView imageView;
    
    final ImageLoader loader;
    
    ImageRequest(ImageLoader i, String u, ImageView v) {
        loader = i;
        url = u;
        imageView = v;
    }
}
