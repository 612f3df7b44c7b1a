/*
 * Background job that fetches one bitmap for a CallbackImageRequest. It decodes the disk-cache
 * file for the URL, or downloads into that file up to five times, then stores the result, possibly
 * null, in the memory cache. The loader's view map is checked before and after the work so a
 * rebound ImageView is skipped. Otherwise a CallbackDisplayTask is posted to the view's Activity
 * to set the image and notify the callback.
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

final class CallbackFetchTask implements Runnable {
    final CallbackImageLoader loader;
    
    private CallbackImageRequest request;
    
    CallbackFetchTask(CallbackImageLoader loader, CallbackImageRequest request) {
        this.loader = loader;
        this.request = request;
    }
    
    /**
     * Decodes an image file.
     */
    private Bitmap decodeFile(File file) {
        // Returns null for a missing file, an undecodable file or any exception; download treats
        // that as a cache miss.
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();  
            in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return bitmap;
    }

    /** Loads the image from the disk cache or downloads it. */
    private Bitmap download(String url) {
        // The file is derived from the URL alone, so one URL always maps to the same cache file.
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
                    // Writes straight into the cache file, replacing any earlier contents.
                    OutputStream os = new FileOutputStream(f);
                    copyStream(is, os);
                    is.close();
                    os.close();
                    // decode the downloaded file
                    bitmap = decodeFile(f);
                } catch (Exception e) {
                    // Read and write errors reach here too, because copyStream rethrows them as
                    // RuntimeException.
                    f.delete();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
                // A download that completes but does not decode counts as a failed attempt and is
                // retried.
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        // Null here means all five attempts failed.
        return bitmap;
    }

    private void copyStream(InputStream is, OutputStream os) {
        try {
            // Copies in 1 KB chunks until read returns -1.
            final byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer, 0, 1024)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /** Runs in the background thread, invoked by executor. */
    public void run() {
        final CallbackImageRequest request = this.request;
        if (loader.isRequestStale(request)) {
            return;
        }
        final Bitmap b = download(request.url);
        // Cache the bitmap even if it's been recycled
        loader.memoryCache.put(request.url, b);
        // Checked again because the view may have been bound to another URL while the download
        // ran.
        if (loader.isRequestStale(request)) {
            return;
        }
        // set bitmap in the UI thread
        final CallbackDisplayTask p = new CallbackDisplayTask(loader, b, request);
        // The ImageView's context must be an Activity, or this cast throws.
        final Activity a = (Activity) request.imageView.getContext();
        a.runOnUiThread(p);
    }
}
