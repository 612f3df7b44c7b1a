/*
 * Loads one app's detail record, either straight from an in-memory cache keyed by app id or
 * through a DetailFetchTask that posts the request and fills that same cache on success. A single
 * shared instance keeps at most one task referenced, and each new load cancels the previous one
 * before it checks the cache.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.HashMap;

final class AppDetailLoader {

    private static final AppDetailLoader instance = new AppDetailLoader();

    private DetailFetchTask task;

    private final HashMap cache = new HashMap();

    private AppDetailLoader() {
    }

    static AppDetailLoader getInstance() {
        return instance;
    }

    /**
     * Does nothing if any argument is null. A cache hit calls onLoaded synchronously, before this
     * method returns.
     */
    void load(Context context, DetailCallback callback, String id) {
        if (context != null && callback != null && id != null) {
            cancelTask();

            final AppItem app = (AppItem) cache.get(id);
            if (null == app) {
                task = new DetailFetchTask(context, callback, id, cache);
                final String language = MarketManager.getParams().getLanguage();
                final String country = MarketManager.getParams().getCountry();
                StringBuilder request = new StringBuilder();
                request.append("id=").append(id).append("&lan=").append(language)
                        .append("&cou=").append(country);
                task.execute(new String[]{request.toString()});
            } else {
                callback.onLoaded(app);
            }
        }
    }

    void clearCache() {
        cache.clear();
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so the old task neither fills the cache nor calls
     * its callback.
     */
    void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
}
