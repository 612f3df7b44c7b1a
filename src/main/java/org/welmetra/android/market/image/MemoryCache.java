/*
 * Synchronized URL-to-bitmap map holding soft references, so the collector can reclaim bitmaps
 * under memory pressure; get returns null for an unknown URL, a cleared reference, or a stored
 * null.
 */
package org.welmetra.android.market.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * <p>This cache keeps bitmaps by their URL through soft references.</p>
 */
final class MemoryCache {
    private final HashMap entries = new HashMap();
    
    synchronized Bitmap get(String url) {
        if (!entries.containsKey(url)) {
            return null;
        }
        SoftReference ref = (SoftReference) entries.get(url);
        return (Bitmap) ref.get();
    }
    
    synchronized void put(String url, Bitmap b) {
        entries.put(url, new SoftReference(b));
    }
}
