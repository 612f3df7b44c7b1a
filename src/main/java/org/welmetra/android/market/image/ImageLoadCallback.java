/*
 * Listener that CallbackImageLoader calls after setting a bitmap on a view.
 */
package org.welmetra.android.market.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoadCallback {
    public void onImageLoaded(int id, ImageView imageView, Bitmap bitmap);
}
