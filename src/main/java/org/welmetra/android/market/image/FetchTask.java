/*
 * Background job for ImageLoader that loads one icon. It decodes the URL's disk-cache file or
 * downloads it up to five times, subsampling by a power of two while both sides stay at least 96
 * pixels. The result, possibly null, goes into the memory cache. If the view is still bound to the
 * URL, a DisplayTask posted on the Activity's UI thread shows the bitmap, or the placeholder when
 * it is null.
 */
package org.welmetra.android.market.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class FetchTask implements Runnable {
    private ImageRequest request;
    
    final ImageLoader loader;
    
    FetchTask(ImageLoader i, ImageRequest req) {
        loader = i;
        request = req;
    }
    
    /**
     * Decodes an image and scales it to reduce memory consumption.
     */
    private Bitmap decodeFile(File file) {
        // Two decode passes, one for bounds and one for pixels; any exception, such as a missing
        // file, returns null.
        Bitmap b = null;
        try {
            //decode image size  
            BitmapFactory.Options o = new BitmapFactory.Options();  
            // Only outWidth and outHeight are filled; no pixels are allocated.
            o.inJustDecodeBounds = true;  
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
             
            //Find the correct scale value. It should be the power of 2.  
            final int REQUIRED_SIZE = 96;  
            // Halves both sides while each half stays at least 96: 400x300 becomes 200x150 with
            // scale 2, then stops because 150/2 = 75 is below 96. An unreadable file gives
            // negative bounds, so scale stays 1.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;  
            int scale = 1;  
            while (true) {  
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {  
                    break;  
                }
                width_tmp /= 2;  
                height_tmp /= 2;  
                scale *= 2;
            }
             
            //decode with inSampleSize  
            BitmapFactory.Options o2 = new BitmapFactory.Options();  
            // A sample size of 2 keeps every second pixel in each direction, a quarter of the
            // memory.
            o2.inSampleSize = scale;  
            FileInputStream fis2 = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis2, null, o2);
            fis2.close();
        } catch (Exception e) {
        }
        return b;
    }

    /** Loads the icon from the disk cache or downloads it. */
    private Bitmap download(String url) {
        // Same URL-to-file mapping as the preview loader, but in the icon cache directory.
        final File f = loader.diskCache.fileFor(url);
        // from disk cache
        Bitmap bitmap = decodeFile(f);
        if (bitmap == null) {
            // from web
            for (int retry = 0; retry < 5; retry++) {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    con.setInstanceFollowRedirects(true);
                    InputStream is = con.getInputStream();
                    OutputStream os = new FileOutputStream(f);
                    copyStream(is, os);
                    is.close();
                    os.close();
                    // decode the downloaded file
                    bitmap = decodeFile(f);
                } catch (Exception e) {
                    // Removes a partial file so later cache reads do not decode it.
                    f.delete();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                // A download that completes but does not decode is retried.
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        // Null here means every attempt failed.
        return bitmap;
    }

    private void copyStream(InputStream is, OutputStream os) {
        try {
            final byte[] buffer = new byte[1024];
            int len = 0;
            // Copies 1 KB at a time until end of stream.
            while ((len = is.read(buffer, 0, 1024)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /** Runs in the background thread, invoked by executor. */
    public void run() {
        // Skips the download when the view was rebound before this job ran.
        if (loader.isRequestStale(request)) {
            return;
        }
        Bitmap b = download(request.url);
        // Cache the bitmap even if it's been recycled
        loader.memoryCache.put(request.url, b);
        // The view may have been bound to another URL during the download.
        if (loader.isRequestStale(request)) {
            return;
        }
        // set bitmap in the UI thread, including null result and legitimate bitmap
        DisplayTask p = new DisplayTask(loader, b, request);
        // The ImageView's context must be an Activity, or this cast throws.
        Activity a = (Activity) request.imageView.getContext();
        a.runOnUiThread(p);
    }
}
