package org.welmetra.android.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Loads images for views on a thread pool, using a memory cache and a disk cache,
 * and sets the bitmap on the UI thread.</p>
 */
public final class ImageLoader {
    // The resource id of the placeholder image shown while an image is not loaded yet
    final int placeholderResId;

    // The root directory where we store all cache files.
    final DiskCache diskCache;
    final MemoryCache memoryCache;

    // The executor for background image downloads from all the images views of the activity.
    private final ExecutorService executor;
    
    // The map is used to find the correct imageview for an url, because of view recycling.
    // We don't want to keep reference to views, so use weakhashmap. 
    private final Map views = Collections.synchronizedMap(new WeakHashMap());

    public ImageLoader(Context context, int placeholderId) {
        placeholderResId = placeholderId;

        diskCache = new DiskCache(context, 0);
        memoryCache = new MemoryCache();

        executor = Executors.newFixedThreadPool(5);
    }

    private void submitTask(String url, ImageView imageView) {
        try {
            final ImageRequest request = new ImageRequest(this, url, imageView);
            executor.submit(new FetchTask(this, request));
        } catch (Exception e) {
            // The executor may have been shutdown, defensive catch
        }
    }

    public void display(String url, ImageView imageView) {
        try {
            // Assign the imageview to this url, in case of it is recycled by adapter view
            views.put(imageView, url);
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                submitTask(url, imageView);
                if (placeholderResId != 0) {
                    imageView.setImageResource(placeholderResId);
                }
            }
        } catch (Exception e) {
            // The executor may have been shutdown, defensive catch
        }
    }

    // This is to check if the card has been recycled.
    boolean isRequestStale(ImageRequest request) {
        String url = (String) views.get(request.imageView);
        return url == null || !url.equals(request.url);
    }
}
