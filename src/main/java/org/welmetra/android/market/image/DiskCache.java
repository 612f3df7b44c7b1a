/*
 * Maps a URL to a file in a cache directory chosen by type: 0 selects the icon directory and 1 the
 * preview directory.
 */
package org.welmetra.android.market.image;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;

import org.welmetra.android.util.CacheDirectories;

/**
 * <p>This cache keeps files by their URL, kept under one single directory.</p>
 */
final class DiskCache {
    private File directory;
    
    DiskCache(Context context, int type) {
        switch (type) {
        case 0:
            directory = CacheDirectories.getIconDir(context);
            break;
        case 1:
            directory = CacheDirectories.getPreviewDir(context);
            break;
        }
    }

    File fileFor(String url) {
        // URLEncoder escapes characters such as / and : so the whole URL becomes one flat file
        // name.
        String name = URLEncoder.encode(url);
        return new File(directory, name);
    }
}
