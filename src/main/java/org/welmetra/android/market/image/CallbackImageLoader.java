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
 * sets the bitmap on the UI thread and notifies an optional callback.</p>
 */
public final class CallbackImageLoader {
    // The root directory where we store all cache files.
    final DiskCache diskCache;
    final MemoryCache memoryCache;

    // The executor for background image downloads from all the images views of the activity.
    private final ExecutorService executor;
    
    // The map is used to find the correct imageview for an url, because of view recycling.
    // We don't want to keep reference to views, so use weakhashmap. 
    private final Map views = Collections.synchronizedMap(new WeakHashMap());

    public CallbackImageLoader(Context context) {
        diskCache = new DiskCache(context, 1);
        memoryCache = new MemoryCache();
        executor = Executors.newFixedThreadPool(5);
    }

    void deliver(int id, ImageView view, Bitmap b, ImageLoadCallback callback) {
        view.setImageBitmap(b);
        if (callback != null) {
            callback.onImageLoaded(id, view, b);
        }
    }

    private void submitTask(int id, String url, ImageView imageView, ImageLoadCallback callback) {
        try {
            final CallbackImageRequest request = new CallbackImageRequest(id, url, imageView, callback);
            executor.submit(new CallbackFetchTask(this, request));
        } catch (Exception e) {
            // The executor may have been shutdown, defensive catch
        }
    }

    public void display(int id, String url, ImageView imageView, ImageLoadCallback callback) {
        try {
            // Assign the imageview to this url, in case of it is recycled by adapter view
            views.put(imageView, url);
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                deliver(id, imageView, bitmap, callback);
            } else {
                submitTask(id, url, imageView, callback);
            }
        } catch (Exception e) {
            // The executor may have been shutdown, defensive catch
        }
    }

    // This is to check if the card has been recycled.
    boolean isRequestStale(CallbackImageRequest request) {
        String url = (String) views.get(request.imageView);
        return url == null || !url.equals(request.url);
    }
}
